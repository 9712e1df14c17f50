/*
 * Binds MessageData items to rows of the chat list, inflating either a headline or a normal row
 * layout and reusing recycled rows through a Holder kept in each view's tag. getView fills the
 * shared mHolder for the current row and then calls setTextBackground and setTextColor, which
 * write through it. Headline rows show an avatar (the signed-in profile for own messages,
 * mAvatarUrl for the other user) and a divider that is hidden on the first row. Each row shows a
 * progress bar while the message has no sent value and a formatted time once it does.
 */
package com.torvevan.app.main;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.torvevan.app.R;
import com.torvevan.app.UserProfileManager;
import com.torvevan.app.service.MessageData;
import com.torvevan.app.service.ProfileAdvanceData;
import com.torvevan.app.uicontrols.ProfileImage;
import com.torvevan.app.uicontrols.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * List adapter for chat messages. Row layout depends on MessageData.layoutType: LAYOUT_HEADLINE is
 * a headline row with avatar and divider, and LAYOUT_TEXT is a normal row.
 */
public class ChatActivityAdapter extends ArrayAdapter<MessageData>
{
	// Number of type items
	private final static int MAX_TYPE_COUNT = 4;

	private Context mContext;

	/**
	 * getCount and getItem read this list directly.
	 */
	private List<MessageData> mListObjects;

	// Currently visible layout res id
	private int mResourceId;

	/**
	 * Overwritten on every getView call; setTextBackground and setTextColor write to it, so they
	 * must run only after it has been set for the current row.
	 */
	private Holder mHolder;

	/**
	 * Avatar shown on every headline row that is not the user's own message; set through
	 * setAvatarUrl.
	 */
	private String mAvatarUrl;
		
	public ChatActivityAdapter(Context context, int textViewResourceId, List<MessageData> objects)
	{
		super(context, textViewResourceId, objects);
		mContext = context;
		mListObjects = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A new row is inflated and its child views are looked up once and kept in the tag; a
		// recycled row reuses them.
		if (convertView == null)
		{
			LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
			convertView = inflater.inflate(mResourceId, parent, false);

			mHolder = new Holder();

			mHolder.txtMessageData = (TextView) convertView.findViewById(R.id.chat_message_content);
			mHolder.imgPhoto = (ProfileImage) convertView.findViewById(R.id.chat_user_photo);
			mHolder.backgroundContainer = (RelativeLayout) convertView.findViewById(R.id.chat_message_type_bgr);
			mHolder.txtDate = (TextView) convertView.findViewById(R.id.chat_message_date);
			mHolder.vwLine = convertView.findViewById(R.id.chat_item_line);
			mHolder.progressBar = (ProgressBar)convertView.findViewById(R.id.message_time_progress_bar);
			

			convertView.setTag(mHolder);
		}
		else
		{
			mHolder = (Holder) convertView.getTag();
		}

		// Updates the layout res id for this position
		getItemViewType(position);

		MessageData currentMessageData = getItem(position);

		switch (currentMessageData.layoutType)
		{
		case MessageData.LAYOUT_HEADLINE:
			// The first row has nothing above it, so its divider is hidden.
			if (position == 0) {
				mHolder.vwLine.setVisibility(View.GONE);
			}
			else {
				mHolder.vwLine.setVisibility(View.VISIBLE);
			}
			mHolder.imgPhoto.setDigitSize(20);

			// This check runs before setTextColor fills in a null msgType, so an item with null
			// msgType takes the other-user branch here the first time it is bound.
			if (currentMessageData.msgType == MessageData.MessageType.MyMsg) {
				ProfileAdvanceData profileData = UserProfileManager.getInstance(mContext).profileData;
				mHolder.imgPhoto.setImage(profileData.picture, profileData.firstName);
				mHolder.imgPhoto.setBorder(R.drawable.profile_border_image_mine);
			}
			else {
				mHolder.imgPhoto.setBorder(R.drawable.profile_border_image);				
				mHolder.imgPhoto.setImage(mAvatarUrl, currentMessageData.from.firstName);
			}
			break;
		default:
			break;
		}
		
		setTextBackground(currentMessageData);
		setTextColor(currentMessageData);
		// A null or empty sent value shows the progress bar with no time; any other value hides it
		// and shows the formatted date.
		if(currentMessageData.sent == null || currentMessageData.sent.equals("")){
			mHolder.txtDate.setText("");		
			mHolder.progressBar.setVisibility(View.VISIBLE);
		}
		else {
			mHolder.progressBar.setVisibility(View.GONE);
			mHolder.txtDate.setText(getMessageTime(currentMessageData.date));
		}
		mHolder.txtMessageData.setText(currentMessageData.body);
		return convertView;
	}

	private void setTextBackground(MessageData messageData){

		// A missing background type becomes Full and is written back into the item, so later binds
		// find it already set.
		if (messageData.bgType==null)
		{
			messageData.bgType=MessageData.BackroundType.Full;
		}
		switch (messageData.bgType)
		{
		case Full:
			mHolder.backgroundContainer.setBackgroundResource(R.drawable.message_text_bgr_type1);
			break;

		case Top:
			mHolder.backgroundContainer.setBackgroundResource(R.drawable.message_text_bgr_type2);
			break;

		case Center:
			mHolder.backgroundContainer.setBackgroundResource(R.drawable.message_text_bgr_type3);
			break;
		case Bottom:
			mHolder.backgroundContainer.setBackgroundResource(R.drawable.message_text_bgr_type4);
			break;
		default:
			break;
		}
	}

	private void setTextColor(MessageData messageData){
		// A missing message type becomes MyMsg and is written back into the item.
		if (messageData.msgType==null)
		{
			messageData.msgType=MessageData.MessageType.MyMsg;
		}
		switch (messageData.msgType)
		{
		case MyMsg:
			mHolder.txtMessageData.setTextColor(mContext.getResources().getColor(R.color.button_pressed));
			mHolder.txtDate.setTextColor(Color.parseColor("#ffb36f"));
			break;

		case TheirMsg:
			mHolder.txtMessageData.setTextColor(mContext.getResources().getColor(R.color.gray_text));
			mHolder.txtDate.setTextColor(Color.parseColor("#aeaeae"));
			break;
		case TestMsg:
			mHolder.txtMessageData.setTextColor(mContext.getResources().getColor(R.color.gray_text));
			mHolder.txtDate.setTextColor(Color.parseColor("#00ff00"));
			break;
		default:
			break;
		}
	}

	@Override
	public MessageData getItem(int position)
	{
		// Returns null past the end of the list; getView and getItemViewType use the result
		// without a null check, so positions must be below getCount.
		return position < mListObjects.size() ? mListObjects.get(position) : null;
	}

	@Override
	public int getItemViewType(int position)
	{
		// Only LAYOUT_HEADLINE and LAYOUT_TEXT exist. Any other value returns 0 and leaves
		// mResourceId unchanged. getViewTypeCount reports 4, so types 2 and 3 are never produced.
		switch (getItem(position).layoutType)	{
		case MessageData.LAYOUT_HEADLINE:
			mResourceId = R.layout.chat_message_item_headline;
			return 0;

		case MessageData.LAYOUT_TEXT:
			mResourceId = R.layout.chat_message_item_normal;
			return 1;
		}

		return 0;
	}

	@Override
	public int getViewTypeCount()
	{
		return MAX_TYPE_COUNT;
	}

	@Override
	public int getCount()
	{
		return mListObjects.size();
	}

	/**
	 * Same year and same day of year gives "h:mm aa", such as "3:05 PM"; the same year on another
	 * day gives weekday, day, month name and time; any other year returns an empty string, so that
	 * row shows no time.
	 */
	private String getMessageTime(Date messageDate) {
		// To check date;
		Calendar messageTime = Calendar.getInstance();
		messageTime.setTime(messageDate);

		Calendar currentTime = Calendar.getInstance();
		String timeValue="";
		if (currentTime.get(Calendar.YEAR)==messageTime.get(Calendar.YEAR))
		{
			if (currentTime.get(Calendar.DAY_OF_YEAR) == messageTime.get(Calendar.DAY_OF_YEAR))
			{
			    SimpleDateFormat dateFormat = new SimpleDateFormat("h:mm aa", Locale.UK);
				timeValue=dateFormat.format(messageDate);
			}
			else {
				SimpleDateFormat dateFormat=new SimpleDateFormat("EEE dd MMMM, h:mm a", Locale.UK);
				timeValue=dateFormat.format(messageDate);
			}
		}
		return timeValue;
	}
	
	/**
	 * Read only in getView, so rows already on screen keep the old avatar until they are bound
	 * again.
	 */
	public void setAvatarUrl(String avatarUrl){
		mAvatarUrl = avatarUrl;
	}		
	
	// Holder class
	private static class Holder
	{
		ProfileImage imgPhoto;
		TextView txtMessageData;
		RelativeLayout backgroundContainer;
		TextView txtDate;
		View vwLine; 
		ProgressBar progressBar;
	}
}
