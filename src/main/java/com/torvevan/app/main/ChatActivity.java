/*
 * Runs one conversation screen: a message list, a text box with a send button, and a lock icon
 * that opens a dialog to link the other user. When started from a notification carrying a chat id,
 * it loads or connects that chat through the shared ChatsManager and finishes setup in
 * onDownloadCompleted; otherwise it shows whichever chat ChatsManager already holds as current.
 * The send button is enabled only while the text is non-empty and the network receiver last
 * reported a connection, and that receiver is registered in onResume and unregistered in onPause.
 * Older messages are paged in from onScroll, and a blocked user returned by the profile screen
 * removes the conversation and finishes this screen with a result.
 */
package com.torvevan.app.main;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.torvevan.app.AccountManager;
import com.torvevan.app.ActionBarActivity;
import com.torvevan.app.ChatsManager;
import com.torvevan.app.NotificationMenager;
import com.torvevan.app.PNApplication;
import com.torvevan.app.ProfilesManager;
import com.torvevan.app.R;
import com.torvevan.app.UserProfileManager;
import com.torvevan.app.parentprofile.ParentProfileActivity;
import com.torvevan.app.service.AppService;
import com.torvevan.app.service.BaseResponce;
import com.torvevan.app.service.ConversationData;
import com.torvevan.app.service.ProfileAdvanceData;
import com.torvevan.app.service.ResponseHandler;
import com.torvevan.app.service.UserRequestData;
import com.torvevan.app.suggestedparents.SuggestedParentsActivity;
import com.torvevan.app.uicontrols.Button;
import com.torvevan.app.uicontrols.EditText;
import com.torvevan.app.uicontrols.TextView;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class ChatActivity extends ActionBarActivity implements View.OnClickListener, IOnChatDownloaderListener, AbsListView.OnScrollListener
{
	private EditText mEdtMessage;
	private TextView startChatting;
	private Button btnSend;
	private ListView mChatList;
	private Dialog mDialog;

	private ChatsManager mChatsManager;
	private View chatHeader;
	private String chatID;
	private ImageView mLockView;

	// check network state
	private BroadcastReceiver networkChangeReceiver;
	/**
	 * Starts false and is set only by networkChangeReceiver, so typing cannot enable send until a
	 * connectivity broadcast has been received.
	 */
	private boolean mIsInternetConnected;
	/**
	 * False until the first onScroll callback has run, so the callback fired by the list's initial
	 * layout never starts a page load; reset whenever a new chat is set up.
	 */
	private boolean fitstScrollStoper = false;

	/**
	 * Matched in onActivityResult to recognise the result of the profile screen opened from the
	 * menu.
	 */
	private static final int REQUEST_CODE = 702;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Set animation
		overridePendingTransition(R.anim.slide_in_left, R.anim.stay);
		setContentView(R.layout.activity_chat);
		// Setting change action bar style
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		// Marks the app as in the foreground; onPause makes the matching activityPaused call.
		PNApplication.activityResumed();
		// Sets the views, mChatsManager and the network receiver, which every step below reads.
		initializeConponents();
		initializeAlertDialog();
		
		mLockView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mDialog.show();
			}
		});
		
		// A non-null value means the screen was opened from a chat notification;
		// goToMainPageAfterNotification also depends on it.
		chatID = getIntent().getStringExtra("CHAT_NOTIFICATION_INTENT");
		if (chatID != null)
		{
			NotificationMenager.resetChatNotifCounter(ChatActivity.this);
			// With no conversations loaded yet, the chat to open is recorded and conversations are
			// downloaded, and this activity is notified when they finish. Otherwise it connects at
			// once and calls onDownloadCompleted directly; that method ignores its arguments, so
			// empty strings are enough.
			if (!mChatsManager.isHaveConversation())
			{
				mChatsManager.setChatDownloaderListener(this);
				mChatsManager.longPollingConnect();
				mChatsManager.setChatBeforeLoading(chatID);
				mChatsManager.downloadConversations();
			}
			else
			{
				mChatsManager.connectToChat(chatID, this);
				onDownloadCompleted("", "", "");
			}
		}
		else
		{
			setTitle(mChatsManager.getCurrentChatUserName());
			// An empty chat shows the start-chatting prompt; otherwise the list is moved to its
			// last row so the newest messages are in view.
			if (mChatsManager.getCurrentMessagesCount() == 0)
			{
				startChatting.setVisibility(View.VISIBLE);
			}
			else
			{
				mChatList.setSelection(mChatList.getAdapter().getCount() - 1);
			}
			// With no older history the header is added invisible, and because a header is then
			// present, onScroll will not start a page load.
			if (!mChatsManager.isHaveHistory())
			{
				chatHeader.setVisibility(View.INVISIBLE);
				mChatList.addHeaderView(chatHeader);
			}
			// In the notification branch the scroll listener is attached later, by
			// onDownloadCompleted.
			mChatList.setOnScrollListener(this);
		}
		// focus to editer.
		if (getCallingActivity() != null)
		{
			mEdtMessage.requestFocus();
		}
		
		// Fetches the current chat user's profile: a linked user hides the lock icon and any other
		// user shows it; on failure the icon keeps its current visibility.
		ProfilesManager.getInstance(ChatActivity.this).getUserProfileById(ChatActivity.this, mChatsManager.getCurrentChatUserId(),
				new ResponseHandler<ProfileAdvanceData>(ProfileAdvanceData.class)
				{
					@Override
					public void onSuccess(ProfileAdvanceData responce)
					{
						if (responce.linked)
						{
							mLockView.setVisibility(View.GONE);
						}
						else
						{
							mLockView.setVisibility(View.VISIBLE);
						}
						
					}
					
					@Override
					public void onFailure(BaseResponce responce)
					{
					}
				}, true);
	}
	
	/**
	 * Builds the unlock dialog once; both of its buttons report to this activity's onClick, which
	 * tells them apart by view id.
	 */
	private void initializeAlertDialog()
	{
		mDialog = new Dialog(ChatActivity.this);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mDialog.setContentView(R.layout.custom_alert_dialog);
		TextView textDialogTitle = (TextView) mDialog.findViewById(R.id.custom_dialog_title);
		textDialogTitle.setText(R.string.unlock_profile);
		TextView textDialog = (TextView) mDialog.findViewById(R.id.custom_dialog_text);
		textDialog.setText(R.string.show_your_complete);
		Button btnOk = (Button) mDialog.findViewById(R.id.custom_alert_positive_btn);
		btnOk.setOnClickListener(this);
		Button btnCancel = (Button) mDialog.findViewById(R.id.custom_alert_negative_btn);
		btnCancel.setText(R.string.cancel);
		btnCancel.setOnClickListener(this);
	}
	
	// UnlockProfile, send UserRequest to the server
	private void unlockProfile(String uId)
	{
		// Checking for Internet connection
		// if Internet not connected then we not send req to the server
		if (isNetworkAvailable(ChatActivity.this))
		{
			// When offline, or when the id is null or empty, nothing is sent and the dialog stays
			// open with no message.
			if (uId != null && !uId.isEmpty()) // Checking user id
			{
				setProgressBarIndeterminateVisibility(true);
				UserRequestData data = new UserRequestData();
				data.userId = uId;
				AppService.linkUser(ChatActivity.this, data, new ResponseHandler<BaseResponce>(BaseResponce.class)
				{
					@Override
					public void onFailure(BaseResponce responce)
					{
						// Failure only hides the progress indicator; the dialog stays open, so the
						// user can press OK again.
						setProgressBarIndeterminateVisibility(false);
					}
					
					@Override
					public void onSuccess(BaseResponce responce)
					{
						mDialog.dismiss();
						setProgressBarIndeterminateVisibility(false);
						mLockView.setVisibility(View.GONE);
						// Sets isLocked on each cached conversation whose user id matches the
						// current chat user.
						ArrayList<ConversationData> list = ChatsManager.getInstance(getApplicationContext()).getConversations();
						for (ConversationData conversationData : list)
						{
							if (conversationData.user.id.equals(mChatsManager.getCurrentChatUserId()))
							{
								conversationData.isLocked = true;
							}
						}
					}
				});
			}
		}
	}
	
	// initialize basic compoment
	private void initializeConponents()
	{
		// Cleared here so the first scroll callback after setup does not load a page.
		fitstScrollStoper = false;
		AccountManager.loadToken(ChatActivity.this);
		UserProfileManager.getInstance(ChatActivity.this);
		startChatting = (TextView)findViewById(R.id.start_chatiing_now);
		btnSend = (Button) findViewById(R.id.send_message);
		btnSend.setOnClickListener(this);
		// Kept disabled until the text watcher or network receiver sees non-empty text while
		// connected.
		btnSend.setEnabled(false);
		mLockView = getLockIconImageView();
		mEdtMessage = (EditText) findViewById(R.id.edit_message);
		mEdtMessage.setSingleLine(false);
		mEdtMessage.setMaxLines(3);
		// Together the two callbacks keep send enabled only when the text is non-empty and
		// connected. Deleting the last character, for example, has onTextChanged enable the button
		// and afterTextChanged disable it again.
		mEdtMessage.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				if (mIsInternetConnected) btnSend.setEnabled(true);
				else btnSend.setEnabled(false);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}
			
			@Override
			public void afterTextChanged(Editable s)
			{
				if (mEdtMessage.getText().toString().isEmpty() || !mIsInternetConnected) btnSend.setEnabled(false);
			}
		});
		// One header view is inflated and reused; it is added to the list as a loading marker and
		// handed to ChatsManager together with the list below.
		chatHeader = getLayoutInflater().inflate(R.layout.chat_header, null, false);
		View chatFootter = getLayoutInflater().inflate(R.layout.chat_footter, null, false);
		mChatList = (ListView) findViewById(R.id.corresponceList);
		// The footer is added before ChatsManager receives the list.
		mChatList.addFooterView(chatFootter);
		// get instance of chat manager for managing chat data
		mChatsManager = ChatsManager.getInstance(this);
		mChatsManager.setChatListView(mChatList, chatHeader, startChatting);
		// Initialize network changes broadcast receiver
		networkChangeReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = manager.getActiveNetworkInfo();
				// Checking network state.
				if (btnSend != null && mEdtMessage != null && !mEdtMessage.getText().toString().isEmpty()) btnSend
						.setEnabled(networkInfo != null && networkInfo.isConnected());
				mIsInternetConnected = networkInfo != null && networkInfo.isConnected();
			}
		};
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.chat_activity, menu);
		return true;
	}
	
	@Override
	public void onBackPressed()
	{
		// super finishes the screen; a notification launch then also opens the main screen.
		super.onBackPressed();
		goToMainPageAfterNotification();
		overridePendingTransition(R.anim.stay, R.anim.slide_out_left);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean rc = true;
		switch (item.getItemId())
		{
			// Up navigation behaves like back: it opens the main screen after a notification
			// launch, then finishes with the same exit animation.
			case android.R.id.home:
				goToMainPageAfterNotification();
				finish();
				overridePendingTransition(R.anim.stay, R.anim.slide_out_left);
				break;
			// Opens the chat user's profile and waits for a result so that a block can be handled
			// in onActivityResult.
			case R.id.profile:
			{
				Intent intent = new Intent(ChatActivity.this, ParentProfileActivity.class);
				intent.putExtra("profile_number", mChatsManager.getCurrentChatUserId());
				startActivityForResult(intent, REQUEST_CODE);
				break;
			}
			default:
				rc = super.onOptionsItemSelected(item);
				break;
		}
		return rc;
	}
	
	/**
	 * Does nothing unless chatID is set; otherwise starts MainActivity and passes chatID on under
	 * the same extra key.
	 */
	private void goToMainPageAfterNotification()
	{
		if (chatID != null)
		{
			Intent intent = new Intent(getApplicationContext(),MainActivity.class);
			intent.putExtra("CHAT_NOTIFICATION_INTENT", chatID);
			startActivity(intent);
		}
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A non-empty blockedUserId removes that conversation from ChatsManager, returns the id to
		// the caller in an intent aimed at SuggestedParentsActivity, and closes this screen.
		if (resultCode == RESULT_OK && requestCode == REQUEST_CODE)
		{
			String blockedUserId = data.getStringExtra("blockedUserId");
			if ((blockedUserId != null )&& !blockedUserId.equals(""))
			{
				Intent intent = new Intent(ChatActivity.this, SuggestedParentsActivity.class);
				intent.putExtra("blockedUserId", blockedUserId);
				ChatsManager.getInstance(ChatActivity.this).remooveConversation(blockedUserId);
				setResult(RESULT_OK,intent);	
	            finish();
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.send_message:
				// Sending message
				
				if (isNetworkAvailable(ChatActivity.this))
				{
					String typedText = mEdtMessage.getText().toString();
					String message = "";
					try
					{
						// Every Java platform must support UTF-8, so the catch is not expected to
						// run; if it did, message would stay empty and the check below would skip
						// sending.
						message = new String(typedText.getBytes(), "UTF-8");
					}
					catch (UnsupportedEncodingException e)
					{
						e.printStackTrace();
					}
					// Whitespace-only text is not sent. Clearing the box makes the text watcher
					// disable send, and the list then moves to its last row.
					if (message.trim().length() != 0)
					{
						mChatsManager.sendMessage(message, startChatting);
						mEdtMessage.setText("");
						mChatList.setSelection(mChatList.getAdapter().getCount() - 1);
					}
				}
				
				break;
			case R.id.custom_alert_positive_btn:
				// The dialog's OK button links the current chat user.
				unlockProfile(mChatsManager.getCurrentChatUserId());
				break;
			case R.id.custom_alert_negative_btn:
					mDialog.dismiss();
				break;
			
			default:
				break;
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// ChatsManager is a shared instance that outlives this screen, so the chat connection is
		// closed here.
		mChatsManager.discinnectChat();
	}
	
	/**
	 * Does not use its arguments. It runs either as the download callback or directly from
	 * onCreate, and sets the title, the history header and the scroll listener.
	 */
	@Override
	public void onDownloadCompleted(String id, String firstName, String avatarUri)
	{
		setTitle(mChatsManager.getCurrentChatUserName());
		if (!mChatsManager.isHaveHistory())
		{
			chatHeader.setVisibility(View.INVISIBLE);
			mChatList.addHeaderView(chatHeader);
		}
		mChatList.setOnScrollListener(this);
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		// Runs only after the first scroll callback. Reaching the top row while history remains
		// re-adds the header as a loading indicator and fetches the older page. While the header is
		// still in the list, a page is already loading.
		if (fitstScrollStoper) if (firstVisibleItem == 0 && mChatsManager.isHaveHistory() && mChatList.getHeaderViewsCount() == 0)
		{
			mChatList.addHeaderView(chatHeader);
			mChatsManager.loadMoreMessages();
		}
		fitstScrollStoper = true;
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		PNApplication.activityResumed();
		// An intent without the extra sets chatID to null, so later back or up presses no longer
		// open the main screen.
		chatID = intent.getStringExtra("CHAT_NOTIFICATION_INTENT");
		// The id is compared with the current chat user id; an intent for the chat already shown
		// changes nothing but chatID.
		if (chatID != null && !chatID.equals(mChatsManager.getCurrentChatUserId()))
		{
			NotificationMenager.resetChatNotifCounter(ChatActivity.this);
			// Reset so the scroll callback caused by the reconnected list cannot start a page
			// load.
			fitstScrollStoper = false;
			mChatsManager.connectToChat(chatID, this);
			setTitle(mChatsManager.getCurrentChatUserName());
			if (!mChatsManager.isHaveHistory())
			{
				chatHeader.setVisibility(View.INVISIBLE);
				mChatList.addHeaderView(chatHeader);
			}
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		((PNApplication)getApplication()).sendGA("Current chat screen");
		
		PNApplication.activityResumed();
		// Register intent filter
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// Registered here and unregistered in onPause, so connectivity updates arrive only while
		// the screen is in the foreground.
		registerReceiver(networkChangeReceiver, intentFilter);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		PNApplication.activityPaused();
		unregisterReceiver(networkChangeReceiver);
	}
}
