/*
 * Binds profile records into reusable list rows and hands say-hi taps to a listener. getView
 * inflates a row or reuses one and reads its view holder into the shared mHolder field.
 * setProfileData then fills that holder from the record, and fields whose value is null or empty
 * are hidden. The say-hi button carries the current record as its tag, so the adapter-wide onClick
 * can read it back and call the ISayHiClickable listener. Social-link buttons get a new per-row
 * listener on each bind.
 */
package com.torvevan.app.suggestedparents;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.torvevan.app.ActionBarActivity;
import com.torvevan.app.ProfilesManager;
import com.torvevan.app.R;
import com.torvevan.app.service.ChildData;
import com.torvevan.app.service.ProfileAdvanceData;
import com.torvevan.app.uicontrols.Button;
import com.torvevan.app.uicontrols.ProfileImage;
import com.torvevan.app.uicontrols.TextView;
import com.torvevan.app.webviewpage.WebViewActivity;

import java.util.List;

public class SuggestedParentProfileAdapter extends ArrayAdapter<ProfileAdvanceData> implements View.OnClickListener
{
	/**
	 * Holder of the row being bound right now; getView must set it before setProfileData reads it.
	 */
	private Holder mHolder;
	private List<ProfileAdvanceData> mProfilesList;
	private Context mContext;
	private int mResourseId;
	/**
	 * Stays null until setListener is called; say-hi taps are ignored while it is null.
	 */
	private ISayHiClickable mListener;
	public SuggestedParentProfileAdapter(Context context, int resource,
			List<ProfileAdvanceData> objects)
	{
		super(context, resource, objects);
		mProfilesList = objects;
		mContext = context;
		mResourseId = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if(convertView == null)
		{
			// The cast means the adapter must be built with an Activity context.
			LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
			convertView = inflater.inflate(mResourseId, parent, false);

			mHolder = new Holder();
			
			// The say-hi click listener is attached here, so it is set only once per inflated row.
			initializeComponents(convertView);
			convertView.setTag(mHolder);
		}
		else
		{
			mHolder = (Holder) convertView.getTag();
		}

		// A null item skips binding, so a reused row keeps the previous profile's content.
		if(mProfilesList.get(position)!=null)
		{
			setProfileData(mProfilesList.get(position));
		}
		
		// The last row gets no separator background; every other row gets the separator drawable.
		if (position == mProfilesList.size()-1) 
		{
			convertView.setBackgroundColor(Color.TRANSPARENT);
		}
		else 
		{
			convertView.setBackgroundDrawable(
					mContext.getResources().getDrawable(R.drawable.suggested_parents_profile_separator));
		}

		float scale = mContext.getResources().getDisplayMetrics().density;
		// Converts 21 dp to pixels, rounded to nearest: density 2.0 gives 42.5, truncated to 42;
		// density 1.5 gives 32.
		int dpAsPixels = (int) (21*scale + 0.5f);
		convertView.setPadding(0,0,0,dpAsPixels);
		
		return convertView;
	}
	
	public void setListener(ISayHiClickable listener)
	{
		this.mListener = listener;
	}
	
	private void setProfileData(ProfileAdvanceData data)
	{
		mHolder.profileImage.setImage(data.picture,data.firstName);
		
		setLeftProfileData(mHolder.distance,
				String.valueOf(ProfilesManager.getMilesFromMeters(data.distance)), mHolder.distance_label);
		setLeftProfileData(mHolder.years,
				ProfilesManager.calculationAge(data.dob, "", "parent").replace(" yrs", ""), mHolder.years_label);
		setDataForFild(mHolder.name, data.firstName+" "+data.lastName);
		setDataForFild(mHolder.profession, data.headline);
		setDataForFild(mHolder.place, "");
		setDataForFild(mHolder.description, data.description);
		// The tag is rebound on each bind, so a recycled row's button reports the profile shown
		// now.
		mHolder.btnSayHi.setTag(data);
		String childrenText = "";
		if(data.childs != null)
		{		
			for (int i = 0; i < data.childs.size(); i++) 
			{
				ChildData child = data.childs.get(i);
				// Each child adds "<name or gender>, <age>" plus a newline; the gender is used
				// when the name is null or empty.
				String s = ", "+ProfilesManager.calculationAge(child.dob, " old", "")+"\n";
				if(child.name!=null &&child.name.length()!=0)
				{
					childrenText=childrenText.concat(child.name+s);
				}
				else
				{
					childrenText=childrenText.concat(child.gender+s);
				}
			}
		}
		if(childrenText.length()>0) 
		{
			// Drops the trailing newline of the last child, so two children give "A, x\nB, y".
			childrenText = childrenText.substring(0, childrenText.length()-1);	
		}
		setDataForFild(mHolder.child, childrenText);
		setLinkForButton(mHolder.btnFB, data.fb_url);
		setLinkForButton(mHolder.btnIN, data.in_url);
	}	
	/**
	 * Hides or shows the value together with its label, so a missing value leaves no orphan
	 * caption.
	 */
	private void setLeftProfileData(TextView controll,
			String info, TextView label) {
		
		if(info==null || info.isEmpty())
		{
			controll.setVisibility(View.GONE);
			label.setVisibility(View.GONE);
		}
		else
		{
			controll.setText(info);
			controll.setVisibility(View.VISIBLE);
			label.setVisibility(View.VISIBLE);
		}
	}
	private void setDataForFild(TextView controll,String value)
	{
		if(value==null || value.isEmpty())
		{
			controll.setVisibility(View.GONE);
		}
		else
		{
			controll.setVisibility(View.VISIBLE);
			controll.setText(value);	
		}
	}
	
	/**
	 * The click listener is replaced on every bind, so a reused row opens the current profile's
	 * URL in WebViewActivity.
	 */
	private void setLinkForButton(Button btn,final String url)
	{
		if(url==null || url.isEmpty())
		{
			btn.setVisibility(View.GONE);
		}
		else
		{
			btn.setVisibility(View.VISIBLE);
			btn.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v)
				{
					Intent sotialIntent = new Intent(mContext, WebViewActivity.class);
					sotialIntent.putExtra(WebViewActivity.SOTIAL_LINK, url);
					mContext.startActivity(sotialIntent);					
				}
			});
		}
	}
	
	private void initializeComponents(View convertView)
	{
		mHolder.profileImage = (ProfileImage) convertView.findViewById(R.id.profile_image_control);
		mHolder.distance = (TextView) convertView.findViewById(R.id.profile_distance);
		mHolder.distance_label = (TextView) convertView.findViewById(R.id.profile_distance_label);		
		mHolder.years = (TextView) convertView.findViewById(R.id.profile_years_old);
		mHolder.years_label = (TextView) convertView.findViewById(R.id.profile_years_old_label);
		mHolder.name = (TextView) convertView.findViewById(R.id.profile_name);
		mHolder.profession = (TextView) convertView.findViewById(R.id.profile_profession);
		mHolder.place = (TextView) convertView.findViewById(R.id.profile_place);
		mHolder.description = (TextView) convertView.findViewById(R.id.profile_about_me);
		mHolder.child = (TextView) convertView.findViewById(R.id.profile_child);
		mHolder.btnFB = (Button) convertView.findViewById(R.id.fb_button);
		mHolder.btnIN = (Button) convertView.findViewById(R.id.in_button);
		mHolder.btnSayHi = (Button) convertView.findViewById(R.id.say_hi);
		mHolder.btnSayHi.setOnClickListener(this);
	}

	/**
	 * View references cached in the row's tag, so findViewById runs only when a row is inflated.
	 */
	static class Holder
	{
		ProfileImage profileImage;
		TextView distance;
		TextView distance_label;
		TextView years;
		TextView years_label;
		TextView name;
		TextView profession;
		TextView place;
		TextView description;
		TextView child;
		Button btnFB;
		Button btnIN;
		Button btnSayHi;
		String profileID;
	}
	
	@Override
	public ProfileAdvanceData getItem(int position) {
		return mProfilesList.get(position);
	}
	
	/**
	 * The say-hi tap is dropped silently when there is no network or no listener; otherwise the
	 * tagged record's id, first name and picture go to the listener.
	 */
	@Override
	public void onClick(View view)
	{
		switch(view.getId())
		{
		case R.id.say_hi:
			if (ActionBarActivity.isNetworkAvailable(mContext) && mListener!=null)
			{
				ProfileAdvanceData profile = (ProfileAdvanceData) view.getTag();
				mListener.SayHi(profile.id, profile.firstName, profile.picture);
			}		
			break;
		}
		
	}
}
