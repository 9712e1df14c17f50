package com.torvevan.app.main;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.torvevan.app.ActionBarActivity;
import com.torvevan.app.ChatsManager;
import com.torvevan.app.PNApplication;
import com.torvevan.app.R;
import com.torvevan.app.UserProfileManager;
import com.torvevan.app.advancedsearch.AdvancedSearchActivity;
import com.torvevan.app.service.AppService;
import com.torvevan.app.service.BaseAuthenticatedRequestData;
import com.torvevan.app.service.BaseResponce;
import com.torvevan.app.service.GetProfileResponceData;
import com.torvevan.app.service.ResponseHandler;
import com.torvevan.app.uicontrols.TextView;

/**
 * The main screen: Discover, Chat and Profile tabs, the unread count on the Chat tab, and a menu
 * to the search and profile settings. It loads the own profile and connects the chat's long
 * polling.
 */
public class MainActivity extends ActionBarActivity implements IOnChangeUnreadedMessagesListener, ActionBar.TabListener {

	public static final String CHAT_NOTIFICATION_INTENT = "CHAT_NOTIFICATION_INTENT";
	private static final int TAB_CHAT = 1;

	private DiscoverFragment mDiscoverFragment = new DiscoverFragment();
	private ProfileFragment mProfileFragment = new ProfileFragment();
	private Fragment[] mFragments = { mDiscoverFragment, new ChatFragment(), mProfileFragment };
	private TextView mUnreadCount;
	private ChatsManager mChatsManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		mChatsManager = ChatsManager.getInstance(this);
		mChatsManager.setUnreadedMessagesListener(this);

		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		for (Fragment fragment : mFragments) {
			transaction.add(R.id.pager, fragment).hide(fragment);
		}
		transaction.commit();

		ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		View chatTab = getLayoutInflater().inflate(R.layout.tab_chat_indicator, null);
		mUnreadCount = (TextView) chatTab.findViewById(R.id.unread_msg_count);
		actionBar.addTab(actionBar.newTab().setText(R.string.title_discover).setTabListener(this));
		actionBar.addTab(actionBar.newTab().setCustomView(chatTab).setTabListener(this));
		actionBar.addTab(actionBar.newTab().setText(R.string.title_profile).setTabListener(this));
		selectChatTabIfAsked(getIntent());

		loadProfile();
		mChatsManager.longPollingConnect();
	}

	private void loadProfile() {
		AppService.getProfileValue(this, new BaseAuthenticatedRequestData(),
				new ResponseHandler<GetProfileResponceData>(GetProfileResponceData.class) {

					@Override
					public void onSuccess(GetProfileResponceData responce) {
						UserProfileManager profileManager = UserProfileManager.getInstance(MainActivity.this);
						profileManager.profileData = responce.profile;
						profileManager.save();
						mDiscoverFragment.initMapPosition();
						if (mProfileFragment.getView() != null) {
							mProfileFragment.setData(profileManager.profileData);
						}
					}

					@Override
					public void onFailure(BaseResponce responce) {
					}
				});
	}

	private void selectChatTabIfAsked(Intent intent) {
		if (intent.getStringExtra(CHAT_NOTIFICATION_INTENT) != null) {
			getActionBar().setSelectedNavigationItem(TAB_CHAT);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		selectChatTabIfAsked(intent);
	}

	@Override
	public void updateMessageCount(int count) {
		mUnreadCount.setText(String.valueOf(count));
		mUnreadCount.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction transaction) {
		transaction.show(mFragments[tab.getPosition()]);
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction transaction) {
		transaction.hide(mFragments[tab.getPosition()]);
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction transaction) {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_settings:
			startActivity(new Intent(this, AdvancedSearchActivity.class));
			return true;
		case R.id.action_edit:
			startActivity(new Intent(this, ProfileSettingsActivity.class));
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		PNApplication.activityResumed();
		// Re-centres the map when the home postcode was changed in the settings.
		mDiscoverFragment.initMapPosition();
	}

	@Override
	protected void onPause() {
		super.onPause();
		PNApplication.activityPaused();
	}

	@Override
	protected void onStop() {
		super.onStop();
		mChatsManager.saveChatToChache();
	}
}
