/*
 * Turns ConversationData items into list rows showing the other user's name, a lock icon, the last
 * message and its time, the avatar and an unread badge. Rows are recycled through a tag-stored
 * holder, so every field is set again on each bind to avoid showing another row's values. The time
 * is shortened relative to the current date, and is left blank for messages from another year.
 */
package com.torvevan.app.main;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.torvevan.app.R;
import com.torvevan.app.service.ConversationData;
import com.torvevan.app.service.MessageData;
import com.torvevan.app.uicontrols.ProfileImage;
import com.torvevan.app.uicontrols.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ChatFragmentAdapter extends ArrayAdapter<ConversationData> {
	/**
	 * Keeps a row's child views so they are looked up only when the row is first inflated.
	 */
	static class Holder {
		TextView unreadMsgCount;
		ProfileImage senderPhoto;
		TextView messageContent;
		TextView timePosts;
		TextView contactNameSimbol;
		TextView senderName;
	}
	
	private Context mContext;
	private int mResourseId;
	private ArrayList<ConversationData> mListItems;
	/**
	 * Shared across calls and reassigned on each getView, so it only refers to the row being bound
	 * at that moment.
	 */
	private Holder mHolder;
	/**
	 * Loaded once here and reused for every unlocked row.
	 */
	private Drawable mLock;
	
	public ChatFragmentAdapter(Context context, int resource,
			ArrayList<ConversationData> objects) {
		super(context, resource, objects);
		
		mContext = context;
		mResourseId = resource;
		mListItems = objects;
		mLock = mContext.getResources().getDrawable(R.drawable.ic_lock_profile);
	}
	
	@Override
	public int getCount() {
		// Counts the list passed to the constructor, which is also the list given to ArrayAdapter.
		return mListItems.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if (convertView == null)
		{
			// The context must be an Activity, or this cast throws.
			LayoutInflater inflater = ((Activity) mContext)
					.getLayoutInflater();
			convertView = inflater.inflate(mResourseId, parent, false);
			mHolder = new Holder();		
			mHolder.timePosts = (TextView) convertView.findViewById(R.id.time_posts);
			mHolder.messageContent = (TextView) convertView.findViewById(R.id.message_content);
			mHolder.senderName = (TextView) convertView.findViewById(R.id.sender_name);
			mHolder.senderPhoto = (ProfileImage) convertView.findViewById(R.id.sender_photo_icon);
			mHolder.contactNameSimbol = (TextView) convertView.findViewById(R.id.sender_name_symbol);
			mHolder.unreadMsgCount = (TextView) convertView.findViewById(R.id.unread_msg_count);
			
			convertView.setTag(mHolder);
		}
		else {
			mHolder = (Holder) convertView.getTag();
		}
		
		// For a position past the end of the list the recycled view is returned unchanged.
		if (position < mListItems.size()) {
			
			ConversationData convData = mListItems.get(position);
			
			mHolder.senderName.setText(convData.user.firstName + " " + convData.user.lastName);
			
			// A null isLocked counts as not locked. Only true removes the drawable; null or false
			// puts mLock at the right of the name. Both branches set it because the view may be
			// recycled.
			if(mListItems.get(position).isLocked != null && mListItems.get(position).isLocked) {
				mHolder.senderName.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			}
			else {
				mHolder.senderName.setCompoundDrawablesWithIntrinsicBounds(null, null, mLock, null);
			}
			
			Date lastMessageDate = MessageData.getMessageDate(convData.lastMessageDate);
			mHolder.timePosts.setText(getMessageTime(lastMessageDate));
			
			mHolder.messageContent.setText(convData.lastMessage);
			mHolder.senderPhoto.setDigitSize(28);
			mHolder.senderPhoto.setImage(mListItems.get(position).user.avatarUrl,mListItems.get(position).user.firstName);
			
			// The badge shows only for counts above zero and is hidden otherwise, since a recycled
			// row may still have it visible.
			if (mListItems.get(position).unreadedMessageCount>0) {
				mHolder.unreadMsgCount.setVisibility(View.VISIBLE);
				mHolder.unreadMsgCount.setText(String.valueOf(mListItems.get(position).unreadedMessageCount));	
			}
			else {
				mHolder.unreadMsgCount.setVisibility(View.GONE);
			}
		}
		
		return convertView;
	}

	@Override
	public ConversationData getItem(int position) {
		// Returns null instead of throwing for positions past the end.
		if (position<mListItems.size()){
			return mListItems.get(position);
		}
		else {
			return null;
		}
	}
	
	/**
	 * Compares the message date with now in the default time zone. Same year and same day of year
	 * gives "h:mm aa": 15:05 today shows as 3:05 with the UK afternoon marker. Same year but
	 * another day adds weekday, day and month, e.g. "Tue 04 March, 3:05" plus the marker. Any
	 * other year returns the empty string.
	 */
	private String getMessageTime(Date messageDate) {
		String timeValue = "";
		
		Calendar msgDate = Calendar.getInstance();
		msgDate.setTime(messageDate);
		
		Calendar current = Calendar.getInstance();

		if (current.get(Calendar.YEAR) == msgDate.get(Calendar.YEAR))
		{
			if (current.get(Calendar.DAY_OF_YEAR) == msgDate.get(Calendar.DAY_OF_YEAR))
			{
				// Locale.UK fixes the month and weekday names regardless of the device language.
				SimpleDateFormat sdf_time = new SimpleDateFormat("h:mm aa", Locale.UK);
				timeValue = sdf_time.format(messageDate);
			}
			else
			{
				SimpleDateFormat sdf_time = new SimpleDateFormat("EEE dd MMMM, h:mm a", Locale.UK);
				timeValue = sdf_time.format(messageDate);
			}			
		}
		return timeValue;
	}
}
