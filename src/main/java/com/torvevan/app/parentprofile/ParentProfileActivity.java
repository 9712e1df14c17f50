/*
 * Shows another user's profile, fetched by the id passed in the PROFILE extra, and lets the viewer
 * block that user or unlock the profile. onCreate wires the views, starts loadParentsProfile and
 * builds the unlock dialog once. When the load succeeds, setProfileData fills each field and hides
 * those with no value. A single onClick dispatches by view id for the postcode, block, lock icon
 * and both dialog buttons, so each of them registers this activity as its listener. Blocking ends
 * the screen with a result naming the blocked id, while unlocking hides the lock icon and unlocks
 * the matching conversation.
 */
package com.torvevan.app.parentprofile;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.LinearLayout;

import com.torvevan.app.ActionBarActivity;
import com.torvevan.app.ChatsManager;
import com.torvevan.app.PNApplication;
import com.torvevan.app.ProfilesManager;
import com.torvevan.app.R;
import com.torvevan.app.service.AppService;
import com.torvevan.app.service.BaseResponce;
import com.torvevan.app.service.ChildData;
import com.torvevan.app.service.GetUserResponceData;
import com.torvevan.app.service.ProfileAdvanceData;
import com.torvevan.app.service.ResponseHandler;
import com.torvevan.app.service.UserRequestData;
import com.torvevan.app.uicontrols.Button;
import com.torvevan.app.uicontrols.ProfileImage;
import com.torvevan.app.uicontrols.TextView;
import com.torvevan.app.webviewpage.WebViewActivity;

public class ParentProfileActivity extends ActionBarActivity implements
		OnClickListener {
	/**
	 * Intent extra key whose value is the id of the user to show; read in onCreate and reused by
	 * the block and unlock requests.
	 */
	public static final String PROFILE = "profile_number";
	private ProfileImage mProfileImage;
	/**
	 * Null until the profile request succeeds; the postcode click checks it before use.
	 */
	private ProfileAdvanceData currentProfile;
	private TextView mProfileLITitle;
	private TextView mProfileName;
	private Menu mMenu;
	private TextView mProfileDescription;
	private TextView mProfileChildren;
	private TextView mProfileGeo;

	private Context mContext;
	private Button mInButton,mFbButton;
	private Dialog mDialog;
	/**
	 * Taken from the launching intent. It is null when the extra is missing, and then load, block
	 * and unlock send no request.
	 */
	private String mCurrentUserId;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		overridePendingTransition(R.anim.slide_in_left, R.anim.stay);
		super.onCreate(savedInstanceState);
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setProgressBarIndeterminateVisibility(true);
		setContentView(R.layout.activity_parent_profile);
		mContext = this;
		// Views are looked up before loading starts, since the response callback writes straight
		// into them.
		initializeFilds();

		mCurrentUserId = getIntent().getStringExtra(PROFILE);
		loadParentsProfile(mCurrentUserId);
		Button btnBlock = (Button) findViewById(R.id.block);
		btnBlock.setOnClickListener(this);
		// Built here so the lock icon and both dialog buttons already have this activity as their
		// listener before any click.
		initializeAlertDialog();
		// The action bar's lock icon opens the unlock dialog, as in the chat screen.
		getLockIconImageView().setOnClickListener(this);
	}

	private void initializeFilds() {
		mProfileImage = (ProfileImage) findViewById(R.id.profile_image_control);
		mProfileName = (TextView) findViewById(R.id.profile_name);
		mProfileLITitle = (TextView) findViewById(R.id.profile_li_title);
		mProfileDescription = (TextView) findViewById(R.id.profile_about_me);
		mProfileChildren = (TextView) findViewById(R.id.profile_child);
		mProfileGeo = (TextView) findViewById(R.id.profile_user_postcode);
		mProfileGeo.setOnClickListener(this);
		mFbButton = (Button) findViewById(R.id.fb_button);
		mInButton = (Button) findViewById(R.id.in_button);
		mFbButton.setOnClickListener(this);
		mInButton.setOnClickListener(this);
	}

	/**
	 * Runs only from the load success callback, after currentProfile is set. Fields with null or
	 * empty values are hidden rather than left blank.
	 */
	private void setProfileData() {
		mProfileImage.setImage(currentProfile.picture,
				currentProfile.firstName);
		setDataForFild(
				mProfileName,
				currentProfile.firstName + " " + currentProfile.lastName);
		setDataForFild(mProfileLITitle, currentProfile.headline);
		setDataForFild(mProfileDescription, currentProfile.description);
		String childrenNames = "";
		if (currentProfile.childs != null) {
			// Each child adds one line: its name, or its gender when the name is null or empty,
			// then a comma, the age text from ProfilesManager.calculationAge and a line break. Two
			// children therefore give two lines with a trailing break.
			for (int i = 0; i < currentProfile.childs.size(); i++) {
				ChildData currentChild = currentProfile.childs.get(i);
				String yearsOld = ", "
						+ ProfilesManager.calculationAge(currentChild.dob,
								" old", "")
						+ "\n";
				if (currentChild.name == null || currentChild.name.length() == 0) {
					childrenNames = childrenNames.concat(currentChild.gender + yearsOld);
				} else {
					childrenNames = childrenNames.concat(currentChild.name + yearsOld);
				}
			}
		}
		// Drop the trailing line break
		if (childrenNames.length() > 0) {
			childrenNames = childrenNames.substring(0,
					childrenNames.length() - 1);
		}
		setDataForFild(mProfileChildren, childrenNames);
		// When display_short is empty, the location view keeps the visibility it has in the
		// layout.
		if (currentProfile.geo.display_short != null
				&& currentProfile.geo.display_short.length() != 0) {
			setDataForFild(mProfileGeo,currentProfile.geo.display_short);
		}
		
		setLinkForButton(mFbButton,currentProfile.fb_url);
		setLinkForButton(mInButton,currentProfile.in_url);
		// With neither social link present, the whole button row is hidden instead of leaving an
		// empty container.
		if(mFbButton.getVisibility() == View.GONE && mInButton.getVisibility() == View.GONE){
			((LinearLayout)mInButton.getParent()).setVisibility(View.GONE);
		}
		Button blockButton = (Button) findViewById(R.id.block);
		// The block button becomes visible only once a profile has loaded; the lock icon shows
		// only while the profile is not linked.
		blockButton.setVisibility(View.VISIBLE);
		getLockIconImageView().setVisibility(currentProfile.linked ? View.GONE : View.VISIBLE);
	}

	/**
	 * Shows the view with the given text. For null or empty text it hides the view with GONE, so
	 * it takes no space.
	 */
	private void setDataForFild(TextView currentView, String value) {
		if (value != null && !value.isEmpty()) {
			currentView.setText(value);
			currentView.setVisibility(View.VISIBLE);
		} else {
			currentView.setVisibility(View.GONE);
		}
	}

	private void loadParentsProfile(String id) {
		// Without a network or a usable id, no request is sent and only the spinner is stopped,
		// leaving the layout's defaults.
		if (isNetworkAvailable(this) && id != null && !id.isEmpty()) {
			UserRequestData currentUser = new UserRequestData();
			currentUser.userId = id;
			AppService.getUserById(this, currentUser,
					new ResponseHandler<GetUserResponceData>(
							GetUserResponceData.class) {

						@Override
						public void onSuccess(GetUserResponceData responce) {
							// The response's profile becomes the shared currentProfile used by the
							// click handlers and unlockProfile.
							currentProfile = responce.profile;
							setProfileData();
							setProgressBarIndeterminateVisibility(false);

						}

						@Override
						public void onFailure(BaseResponce responce) {
							setProgressBarIndeterminateVisibility(false);
						}
					});
		} else {
			setProgressBarIndeterminateVisibility(false);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.stay, R.anim.slide_out_left);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			overridePendingTransition(R.anim.stay, R.anim.slide_out_left);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		mMenu = menu;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.parents_profile_activity, mMenu);
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.profile_user_postcode:
			// Until the profile has loaded there is no address to show.
			if (currentProfile == null) break;
			// The full address is encoded into the URL's query.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.co.in/maps?q="
					+ Uri.encode(currentProfile.geo.display_full))));

			break;
		case R.id.block:
			blockUser(mCurrentUserId);
			break;
		// The lock icon's id shares this switch, so the activity's listener opens the dialog built
		// in initializeAlertDialog.
		case R.id.lock_icon:
			mDialog.show();
			break;
		case R.id.custom_alert_positive_btn:
			unlockProfile(mCurrentUserId);
			break;
		case R.id.custom_alert_negative_btn:
			mDialog.dismiss();
			break;
		default:
			break;
		}
	}

	private void blockUser(String id) {

		if (!isNetworkAvailable(this)) {
			return;
		}
		if (id != null && !id.isEmpty()) {
			setProgressBarIndeterminateVisibility(true);

			UserRequestData currentUser = new UserRequestData();
			currentUser.userId = id;
			AppService.blockUser(this, currentUser,
					new ResponseHandler<BaseResponce>(BaseResponce.class) {

						@Override
						public void onFailure(BaseResponce responce) {
							setProgressBarIndeterminateVisibility(false);
						}

						@Override
						public void onSuccess(BaseResponce responce) {
							setProgressBarIndeterminateVisibility(false);
							// The launching intent is reused as the result and carries the blocked
							// id under blockedUserId for the caller before the screen closes.
							Intent intent = getIntent();
							intent.putExtra("blockedUserId", mCurrentUserId);
							setResult(RESULT_OK, intent);
							finish();

						}

					});
		}
	}

	@SuppressWarnings("deprecation")
	private void initializeAlertDialog() {
		// Builds the unlock confirmation once, with no title, a transparent window background, and
		// its title and text from resources. Both buttons route back to onClick by id.
		mDialog = new Dialog(this);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mDialog.setContentView(R.layout.custom_alert_dialog);
		TextView tvTitle = (TextView) mDialog
				.findViewById(R.id.custom_dialog_title);
		tvTitle.setText(R.string.unlock_profile);
		TextView dialogText = (TextView) mDialog
				.findViewById(R.id.custom_dialog_text);
		dialogText.setText(R.string.show_your_complete);
		Button btnOk = (Button) mDialog
				.findViewById(R.id.custom_alert_positive_btn);
		btnOk.setOnClickListener(this);
		Button btnCancel = (Button) mDialog
				.findViewById(R.id.custom_alert_negative_btn);
		btnCancel.setText(R.string.cancel);
		btnCancel.setOnClickListener(this);
	}

	private void unlockProfile(String uId) {
		if (!isNetworkAvailable(this)) {
			return;
		}
		if (uId != null && !uId.isEmpty()) {
			setProgressBarIndeterminateVisibility(true);
			UserRequestData data = new UserRequestData();
			data.userId = uId;
			AppService.linkUser(this, data,
					new ResponseHandler<BaseResponce>(BaseResponce.class) {

						@Override
						public void onFailure(BaseResponce responce) {
						}

						@Override
						public void onSuccess(BaseResponce responce) {
							// On success the dialog closes, the lock icon is hidden and
							// ChatsManager unlocks the conversation for the loaded profile's id.
							mDialog.dismiss();
							setProgressBarIndeterminateVisibility(false);
							getLockIconImageView().setVisibility(View.GONE);
							ChatsManager.getInstance(getApplicationContext())
									.unlockConversation(currentProfile.id);
						}
					});

		}
	}
	
	/**
	 * A button with an empty or null link is hidden. Otherwise it opens the link in
	 * WebViewActivity.
	 */
	private void setLinkForButton(Button currentButton,final String url){
		if (url!=null&&!url.isEmpty()){
			// url is final so the listener can capture it; each button opens the value it was
			// given when the profile loaded.
			currentButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent sotialIntent = new Intent(mContext,WebViewActivity.class);
					sotialIntent.putExtra(WebViewActivity.SOTIAL_LINK, url);
					mContext.startActivity(sotialIntent);
					}

			});
			currentButton.setVisibility(View.VISIBLE);
		}else{
			currentButton.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		((PNApplication) getApplication()).sendGA("Parent profile screen");
	}
}
