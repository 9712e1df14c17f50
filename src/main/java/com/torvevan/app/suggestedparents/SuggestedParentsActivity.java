/*
 * Screen that lists suggested parent profiles from the shared ParentsProfileManager list and lets
 * the user page, say hi and link social accounts. A load-more footer requests the next page using
 * the stored next URL and appends the results through the manager. A second footer offers Facebook
 * and LinkedIn connect buttons for any network the cached user profile lacks. Either login sends
 * its token to the server through mHandler and blocks touches until the reply comes. On success it
 * saves the auth token, refreshes the profile and rebuilds that footer. Saying hi opens the chat
 * for a result, and a returned blocked user id removes that profile from the list.
 */
package com.torvevan.app.suggestedparents;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;

import com.facebook.Session;
import com.facebook.SessionState;
import com.torvevan.app.AccountManager;
import com.torvevan.app.ActionBarActivity;
import com.torvevan.app.ChatsManager;
import com.torvevan.app.DeviceManager;
import com.torvevan.app.PNApplication;
import com.torvevan.app.R;
import com.torvevan.app.UserProfileManager;
import com.torvevan.app.datamanager.ParentsProfileManager;
import com.torvevan.app.main.ChatActivity;
import com.torvevan.app.service.AppService;
import com.torvevan.app.service.BaseAuthenticatedRequestData;
import com.torvevan.app.service.BaseResponce;
import com.torvevan.app.service.GetProfileResponceData;
import com.torvevan.app.service.ProfileAdvanceData;
import com.torvevan.app.service.ResponseHandler;
import com.torvevan.app.service.SearchResponceData;
import com.torvevan.app.service.SocialAuthResponceData;
import com.torvevan.app.service.SocialConnect;
import com.torvevan.app.singin.LinkedInActivity;
import com.torvevan.app.singin.SearchRequesData;
import com.torvevan.app.uicontrols.Button;
import com.torvevan.app.uicontrols.TextView;

import java.util.Arrays;
import java.util.List;

public class SuggestedParentsActivity extends ActionBarActivity
		implements  ISayHiClickable, View.OnClickListener
{
	/**
	 * Chat request code; an OK result with this code may carry a "blockedUserId" extra.
	 */
	private static final int REQUEST_CHAT_CODE = 117;
	
	private List<ProfileAdvanceData> mProfiles;
	private ListView mSuggestedParentsListView;
	private SuggestedParentProfileAdapter mAdapter;
	private View mLoadMoreView;
	private TextView mTxtNoMoreParents;
	/**
	 * Social-connect footer, inflated once in onCreate before addListView, because
	 * setListViewFooterData removes and re-adds this same view.
	 */
	private View footerView;
	
	/**
	 * Shared by the Facebook and LinkedIn connect paths. Both paths set FLAG_NOT_TOUCHABLE after
	 * sending, and both callbacks clear it, so the screen takes touches again whatever the
	 * outcome.
	 */
	private ResponseHandler<SocialAuthResponceData> mHandler = 
			new ResponseHandler<SocialAuthResponceData>(SocialAuthResponceData.class) 
	{
		@Override
		public void onSuccess(SocialAuthResponceData responce) 
		{
			AccountManager.saveToken(getApplicationContext(), responce.authToken);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
			updateProfile();
		}
		@Override
		public void onFailure(BaseResponce responce)
		{
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		}
	};
	/**
	 * LinkedInActivity reports success with result code 1 and an "access_token" extra.
	 */
	private static final int REQUEST_CODE_LINKED_IN = 2502;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		//this feature must be before setContentView
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		
		overridePendingTransition(R.anim.slide_in_left, R.anim.stay);
		//ActionBar
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setProgressBarIndeterminateVisibility(false);		
		setContentView(R.layout.activity_suggested_parent);
		
		// The same list reference goes to the adapter and is later pruned by
		// deleteBlockedUserFromList.
		mProfiles = ParentsProfileManager.sharedInstance().getProfiles();

	    footerView = getLayoutInflater().inflate(R.layout.connect_to_sotial_footer, null, false);
		
		addListView(mProfiles);
	}
	
	/**
	 * The load-more footer is always added. With no profiles it shows the no-more text and hides
	 * the load button, so an empty first result offers no paging.
	 */
	private void addListView(List<ProfileAdvanceData> profiles)
	{
		mSuggestedParentsListView = (ListView) findViewById(R.id.suggested_parents_lst);
		mAdapter = new SuggestedParentProfileAdapter(this, R.layout.suggested_parent_profile, profiles);
		mAdapter.setListener(this);

		mLoadMoreView = getLayoutInflater().inflate(R.layout.suggested_parents_load_more_row, null, false);
		mTxtNoMoreParents = (TextView)mLoadMoreView.findViewById(R.id.no_more_parents);

		if (mAdapter.getCount() != 0) 
		{
			mLoadMoreView.setVisibility(View.VISIBLE);
			mSuggestedParentsListView.addFooterView(mLoadMoreView);
		}
		else 
		{//в том случае когда пользователь находится  первый раз 
			//и возвращается пустой массив
			mSuggestedParentsListView.addFooterView(mLoadMoreView);
			mLoadMoreView.setVisibility(View.VISIBLE);
			mTxtNoMoreParents.setVisibility(View.VISIBLE);
			Button load_more_parents_button = (Button)
					mLoadMoreView.findViewById(R.id.load_more_parents_button);
			load_more_parents_button.setVisibility(View.GONE);
		}
		// Adds the social-connect footer after the load-more row.
		setListViewFooterData();
		mSuggestedParentsListView.setAdapter(mAdapter);
	}
	
	private void deleteBlockedUserFromList(String blockedId, 
			List<ProfileAdvanceData> profiles)
	{
		// Walks backward so a removal does not shift indices still to visit and every duplicate
		// goes: [a, b, a] with blocked a gives [b].
		for(int index = profiles.size()-1; index >= 0; index--)
		{
			if(profiles.get(index).id.equals(blockedId))
			{
				profiles.remove(index);
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.suggested_parents, menu);
		return true;
	}

	@Override
	public void onClick(final View view) 
	{		
		switch (view.getId()) 
		{
			case R.id.profile_facebook_connect:	
				((PNApplication)getApplication()).sendGA("Facebook screen");
				loginWithFacebook();
				break;
				
			case R.id.profile_linkedin_connect:
				linkedInLogin();
				break;
				
			case R.id.load_more_parents_button:
				// The row is hidden while a request is in flight, which blocks repeated taps; both
				// callbacks show it again.
				mLoadMoreView.setVisibility(View.GONE);
				setProgressBarIndeterminateVisibility(true);
				SearchRequesData data = new SearchRequesData();
				data.nextUrl = ParentsProfileManager.sharedInstance().getNextUrl();
				AppService.search(this, data, new ResponseHandler<SearchResponceData>(SearchResponceData.class)
				{
					
					@Override
					public void onSuccess(SearchResponceData responce)
					{
						// A non-empty page is appended and its next URL stored for the next tap.
						// An empty page hides the tapped button for good and shows the no-more
						// text.
						if (responce.users.size() > 0) 
						{
							ParentsProfileManager.sharedInstance().addProfiles(responce.users);
							ParentsProfileManager.sharedInstance().setNextUrl(responce.next);
							mAdapter.notifyDataSetChanged();
						}
						else 
						{
							view.setVisibility(View.GONE);
							mTxtNoMoreParents.setVisibility(View.VISIBLE);
						}
						setProgressBarIndeterminateVisibility(false);
						mLoadMoreView.setVisibility(View.VISIBLE);
					}
					
					@Override
					public void onFailure(BaseResponce responce)
					{
						// On failure the row returns with its button, so the user can retry.
						setProgressBarIndeterminateVisibility(false);
						mLoadMoreView.setVisibility(View.VISIBLE);
					}
				});
				
				break;

		default:
			break;
		}
	}
	
	private void updateProfile()
	{
		// Caches the fresh profile, then rebuilds the footer so the button for a newly linked
		// network disappears; on failure the footer stays as it was.
		AppService.getProfileValue(this, new BaseAuthenticatedRequestData(), 
				new ResponseHandler<GetProfileResponceData>(GetProfileResponceData.class) 
		{
			@Override
			public void onSuccess(
					GetProfileResponceData responce)
			{									
				UserProfileManager profileManager = UserProfileManager.getInstance(getApplicationContext());
				profileManager.profileData = responce.profile;
				profileManager.save();
				
				setListViewFooterData();
			}
			@Override
			public void onFailure(BaseResponce responce)
			{
				
			}
		});
	}
	
	private void loginWithFacebook()
	{			 
		List<String> permission = Arrays.asList("email", "read_friendlists", "public_profile");
		Session.openActiveSession(this, true, permission,  new Session.StatusCallback()
		{
			@Override
			public void call(Session session, SessionState state,
					Exception exception) 
			{
				// The status callback can fire for several states; only an opened session sends
				// its token.
				if(session.isOpened())
				{
					sendFacebookCredentials(session.getAccessToken());
				}					
			}
		});
	}
	
	private void linkedInLogin()
	{
		Intent intent = new Intent(this, LinkedInActivity.class);
		startActivityForResult(intent, REQUEST_CODE_LINKED_IN);
	}
	
	private void sendFacebookCredentials(String token)
	{
		SocialConnect data = new SocialConnect();
		data.authToken = token;
		data.clientId = DeviceManager.getDeviceId(this);
		AppService.facebookInConnect(this, data , mHandler);
		// The screen stays untouchable until mHandler's callback clears this flag.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, 
				WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
	}
	
	private void sendLinkedInCredentials(String token)
	{
		SocialConnect data = new SocialConnect();
		data.authToken = token;
		data.clientId = DeviceManager.getDeviceId(this);
		AppService.linkedInConnect(this, data , mHandler);		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, 
				WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch(item.getItemId())
		{
			case android.R.id.home:
				finish();
				overridePendingTransition(R.anim.stay, R.anim.slide_out_left);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}		
	}

	@Override
	public void SayHi(String id, String name, String uri) 
	{
		// Opens the chat screen for a result, then asks ChatsManager to connect to the chosen
		// profile.
		startActivityForResult(new Intent(this, ChatActivity.class), REQUEST_CHAT_CODE);		
	    ChatsManager.getInstance(this).connectToChat(id, name, this, uri);
	}
	
	@Override
	protected void onActivityResult(int requestCode,int resultCode, Intent data) 
	{   
		if(resultCode == Activity.RESULT_OK && requestCode == REQUEST_CHAT_CODE)
		{
			// A non-empty blocked id drops that user from the shown list.
			String blockedUserId = data.getStringExtra("blockedUserId");
			if(blockedUserId != null && !blockedUserId.equals(""))
			{
				deleteBlockedUserFromList(blockedUserId, mProfiles);
				mAdapter.notifyDataSetChanged();
			}
		}
		else
		{
			switch(requestCode)
			{
			case REQUEST_CODE_LINKED_IN:
				// Only result code 1 sends the LinkedIn token; other results are ignored.
				if(resultCode == 1)
				{
					String token = data.getStringExtra("access_token");
					sendLinkedInCredentials(token);		
				}			
				break;
			case 64206:
				// Results with this request code go to the active Facebook session, so it can
				// finish the login and fire the callback in loginWithFacebook.
				Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
				break;				
			default:
				break;
			}
		}
	 }

	private void setListViewFooterData()
	{
		 ProfileAdvanceData profile= UserProfileManager.getInstance(this).profileData;
		 // Removed first so repeated calls never stack copies of the footer.
		 mSuggestedParentsListView.removeFooterView(footerView);
		 
		 // Re-added only when a network is unlinked: with Facebook linked and LinkedIn not, the
		 // footer shows only the LinkedIn button; with both linked it stays removed. Clicks are
		 // routed by view id; the "fb" and "in" tags are not read in onClick.
		 if(!profile.hasLinkedin || !profile.hasFacebook)
		 {
			 mSuggestedParentsListView.addFooterView(footerView);
			 Button fBbutton = (Button) footerView.findViewById(R.id.profile_facebook_connect);
			 fBbutton.setTag("fb");
			 Button iNbutton = (Button) footerView.findViewById(R.id.profile_linkedin_connect);
			 iNbutton.setTag("in");
				          
			  fBbutton.setOnClickListener(this);
			  iNbutton.setOnClickListener(this);
			  
			  if(profile.hasFacebook)
			  {
				  fBbutton.setVisibility(View.GONE);
			  }
			  else
			  {
				  fBbutton.setVisibility(View.VISIBLE);
			  }
			
			  if(profile.hasLinkedin)
			  {
				  iNbutton.setVisibility(View.GONE);
			  }
			  else
			  {
				  iNbutton.setVisibility(View.VISIBLE);
			  }
			}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		((PNApplication)getApplication()).sendGA("Parents search screen");		
	}
	
	
	
}
