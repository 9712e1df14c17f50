/*
 * Shows the signed-in user's profile as a list of setting rows and sends each tapped row to an
 * edit screen, a browser page or the feedback flow. Rows are built from UserProfileManager's
 * profileData in onCreate and again in every onResume, so edits made in the launched screens show
 * on return. A confirmation dialog leads to account deletion, which on success clears chat,
 * profile, account and notification state and restarts at AuthActivity. Changing the avatar runs
 * camera or gallery, then startCroppingImageActivity, then the CroppingImage result, then the
 * upload, and finally stores the returned URL in the profile. For camera captures, FillPhotoList
 * records gallery names before capture so delete() can later pick out the media entry the capture
 * added.
 */
package com.torvevan.app.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.torvevan.app.AccountManager;
import com.torvevan.app.ActionBarActivity;
import com.torvevan.app.ChatsManager;
import com.torvevan.app.NotificationMenager;
import com.torvevan.app.PNApplication;
import com.torvevan.app.ProfilesManager;
import com.torvevan.app.R;
import com.torvevan.app.UserProfileManager;
import com.torvevan.app.data.SettingsData;
import com.torvevan.app.datamanager.CroppingImage;
import com.torvevan.app.service.AppService;
import com.torvevan.app.service.BaseAuthenticatedRequestData;
import com.torvevan.app.service.BaseResponce;
import com.torvevan.app.service.ProfileAdvanceData;
import com.torvevan.app.service.ResponseHandler;
import com.torvevan.app.service.UploadAvatarRequestData;
import com.torvevan.app.service.UploadAvatarResponceData;
import com.torvevan.app.singin.AuthActivity;
import com.torvevan.app.uicontrols.ProfileImage;
import com.torvevan.app.uicontrols.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Locale;

public class ProfileSettingsActivity extends ActionBarActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener {
	
	/** ATTRIBUTES */	
	private ListView mLstSettingsList;
	/**
	 * Backing list shared with mAdapter. createSettingList clears and refills this same object, so
	 * the adapter keeps a valid reference and only needs notifyDataSetChanged.
	 */
	private ArrayList<SettingsData> mSettingsList;
	private ProfileSettingsAdapter mAdapter;
	private UserProfileManager mUserManager;
	/**
	 * Delete-account confirmation built once by initializeDialog. Its buttons route back to this
	 * activity's onClick.
	 */
	private Dialog mDialog;
	private Button mBtnImageChoosen;
	private ProfileImage mProfileImage;
	
	/** Cropping image */
	private static final int REQUEST_FROM_CAMERA = 101;
	/**
	 * Request codes told apart in onActivityResult: camera capture, gallery pick, and the
	 * cropper's result.
	 */
	public static final int REQUEST_FROM_GALLERY = 102;
	private static final int REQUEST_CROPPING = 103;
	/**
	 * Scaled and rotated bitmap. It is recycled as soon as its PNG bytes have been taken.
	 */
	private Bitmap mPhoto;
	/**
	 * mFilePath, mCurrentFile and mCurrentUri are always set together by setsFilePath. mCurrentUri
	 * is both the camera's output target and what the camera result is read from, so it must stay
	 * unchanged until that result arrives.
	 */
	private String mFilePath = "";
	private File mCurrentFile = null;
	private Uri mCurrentUri = null;
	/**
	 * Display names of all gallery images, taken just before the camera starts. delete() treats
	 * the first media entry whose name is not in this list as the new capture.
	 */
	private ArrayList<String> GalleryList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before super.onCreate and setContentView. This spinner
		// is later toggled by deleteAccount and by the avatar upload.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		
		overridePendingTransition(R.anim.slide_in_left, R.anim.stay);
		
		// The spinner starts hidden; it shows only while a request is in flight.
		setProgressBarIndeterminateVisibility(false);
		
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		setContentView(R.layout.activity_profile_setting);

		mLstSettingsList = (ListView) findViewById(R.id.profile_settings_list);
		
		mUserManager = UserProfileManager.getInstance(getApplicationContext());

		mSettingsList = new ArrayList<SettingsData>();
		
		// Rows are filled before the adapter exists; the adapter created further down wraps this
		// same list.
		createSettingList(mUserManager.profileData);
		
		// Created here because FillPhotoList and delete() assume a non-null list.
		GalleryList = new ArrayList<String>();
		
		// The header is not selectable and takes list position 0, which is why onItemClick
		// subtracts one from the position.
		mLstSettingsList.addHeaderView(createHeader(), null, false);

		mLstSettingsList.addFooterView(getLayoutInflater().inflate(R.layout.profile_settings_footer, null));
		
		mProfileImage = ((ProfileImage)findViewById(R.id.profile_settings_header_photo));
		mProfileImage.setImage(mUserManager.profileData.picture, mUserManager.profileData.firstName);
		mProfileImage.setDigitSize(20);
		
		mBtnImageChoosen  = (Button) findViewById(R.id.profile_settings_image_choosen);
		mBtnImageChoosen.setOnClickListener(this);
		
		mAdapter = new ProfileSettingsAdapter(this, R.layout.profile_settings_list_item, mSettingsList);

		mLstSettingsList.setAdapter(mAdapter);
		mLstSettingsList.setOnItemClickListener(this);

		findViewById(R.id.profile_setting_btn_delete_account).setOnClickListener(this);
		
		// Built once here and reused by every tap on the delete button.
		initializeDialog();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();	
		// Applied after super so the exit animation mirrors the slide-in set in onCreate.
		overridePendingTransition(R.anim.stay,R.anim.slide_out_left);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		// The action bar's up button finishes with the same exit animation as back.
		case android.R.id.home:
			finish();
			overridePendingTransition(R.anim.stay,R.anim.slide_out_left);
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
	
	/**
	 * Create profile settings header
	 */
	private View createHeader() {
		View header = getLayoutInflater().inflate(R.layout.profile_settings_header, null);
		header.setBackgroundColor(getResources().getColor(R.color.white));
		return header;
	}

	/**
	 * Create settings profile list
	 */
    private void createSettingList(ProfileAdvanceData profileData){
    	
    	// Cleared first because this runs on every onResume; without it, rows would be appended
    	// again each time.
    	mSettingsList.clear();
    	
    	SettingsData personSettingsData = new SettingsData();
    	if(profileData.firstName != null) {
    		if(!profileData.firstName.equals("")) {
    			// A null lastName leaves the first name alone.
    			personSettingsData.title = profileData.firstName.concat(profileData.lastName == null ? "" : " " + profileData.lastName);
    		} else {
    			personSettingsData.title = "Add full name";
    		}
    		if(profileData.gender == null) {
    			profileData.gender = "";
    		}
    		// gender was just normalised, so this branch never shows "null". For example, gender
    		// "Female" gives "Female, " followed by the age text.
    		personSettingsData.genderWithYear = profileData.gender + ", " + ProfilesManager.calculationAge(profileData.dob, "", "parent");
    		personSettingsData.type = SettingsData.TEXT_WITH_GENDER_TYPE;
    		personSettingsData.actionType = SettingsData.ACTION_TYPE_CHANGE_PERSON_DATA;
    		// The person row is marked private when either the last name or the date of birth is
    		// private.
    		personSettingsData.isPrivate = profileData.lastNamePrivate || profileData.dob_private;
    	} else {
    		// With a null firstName the row still opens the person editor but is never marked
    		// private.
    		personSettingsData.title = "Enter your full name";
    		personSettingsData.genderWithYear = profileData.gender + ", " + ProfilesManager.calculationAge(profileData.dob, "", "parent");
    		personSettingsData.type = SettingsData.TEXT_WITH_GENDER_TYPE;
    		personSettingsData.actionType = SettingsData.ACTION_TYPE_CHANGE_PERSON_DATA;
    		personSettingsData.isPrivate = false;
    	}
    	
    	SettingsData emailSettingsData = new SettingsData();
    	if(profileData.email != null) {
    		if(!profileData.email.equals("")) {
    			emailSettingsData.title = profileData.email;
    		} else {
    			emailSettingsData.title = "Add your email address";
    		}
    		emailSettingsData.actionType = SettingsData.ACTION_TYPE_CHANGE_EMAIL;
    		emailSettingsData.type = SettingsData.TEXT_TYPE;
    		emailSettingsData.isPrivate = profileData.emailPrivate;
    	} else {
    		emailSettingsData.title = "Add your email address";
    		emailSettingsData.actionType = SettingsData.ACTION_TYPE_CHANGE_EMAIL;
    		emailSettingsData.type = SettingsData.TEXT_TYPE;
    		emailSettingsData.isPrivate = false;
    	}
    	
    	SettingsData locationSettingsData = new SettingsData();
    	if(profileData.homePostcode != null) {
    		if(!profileData.homePostcode.equals("")) {
    			// Postcode is upper-cased with the UK locale, e.g. "sw1a 1aa" becomes "SW1A 1AA".
    			// This upper-cased title is what the location editor later receives as
    			// editTextData.
    			locationSettingsData.title = profileData.homePostcode.toUpperCase(Locale.UK);
    		} else {
    			locationSettingsData.title = "Add your postcode";
    		}
    		locationSettingsData.actionType = SettingsData.ACTION_TYPE_CHANGE_LOCATION;
    		locationSettingsData.type = SettingsData.TEXT_TYPE;
    		locationSettingsData.isPrivate = profileData.homePrivate;
    	} else {
    		locationSettingsData.title = "Add your postcode";
    		locationSettingsData.actionType = SettingsData.ACTION_TYPE_CHANGE_LOCATION;
    		locationSettingsData.type = SettingsData.TEXT_TYPE;
    		locationSettingsData.isPrivate = false;
    	}
    	
    	SettingsData professionSettingsData = new SettingsData();
    	if(profileData.headline != null) {
    		if(!profileData.headline.equals("")) {
    			professionSettingsData.title = profileData.headline;
    		} else {
    			professionSettingsData.title = "Add your profession";
    		}
    		// Profession and description rows never set isPrivate, so they keep SettingsData's
    		// default.
    		professionSettingsData.type = SettingsData.TEXT_TYPE;
    		professionSettingsData.actionType = SettingsData.ACTION_TYPE_CHANGE_PROFESSION;	
    	} else {
    		professionSettingsData.title = "Add your profession";
    		professionSettingsData.type = SettingsData.TEXT_TYPE;
    		professionSettingsData.actionType = SettingsData.ACTION_TYPE_CHANGE_PROFESSION;	
    	}
    	
    	SettingsData descriptionSettingsData = new SettingsData();
    	if(profileData.description != null)  {
    		if(!profileData.description.equals("")) {
    			descriptionSettingsData.title = profileData.description;
    		}else {
    			descriptionSettingsData.title = "Add description";
    		}
    		descriptionSettingsData.type = SettingsData.TEXT_TYPE;
    		descriptionSettingsData.actionType = SettingsData.ACTION_TYPE_CHANGE_DESCRIPTION;	
    	} else {
    		descriptionSettingsData.title = "Add description";
    		descriptionSettingsData.type = SettingsData.TEXT_TYPE;
    		descriptionSettingsData.actionType = SettingsData.ACTION_TYPE_CHANGE_DESCRIPTION;	
    	}
    	
    	SettingsData addChildrenSettingsData = new SettingsData();
    	addChildrenSettingsData.title = "Add another";
    	addChildrenSettingsData.actionType = SettingsData.ACTION_TYPE_CHANGE_ADD_CHILD;
    	addChildrenSettingsData.type = SettingsData.TEXT_TYPE;
    		
    	SettingsData sendFeedbackSettingsData = new SettingsData();
    	sendFeedbackSettingsData.title = "Send feedback";
    	sendFeedbackSettingsData.actionType = SettingsData.ACTION_TYPE_CHANGE_SEND_FEEDBACK;
    	sendFeedbackSettingsData.type = SettingsData.TEXT_TYPE;
    	
    	SettingsData twitterSettingsData = new SettingsData();
    	twitterSettingsData.title = "Follow on Twitter";
    	twitterSettingsData.actionType = SettingsData.ACTION_TYPE_CHANGE_FOLLOW_TWITTER;
    	twitterSettingsData.type = SettingsData.TEXT_TYPE;
    	
    	SettingsData facebookSettingsData = new SettingsData();
    	facebookSettingsData.title = "Follow on Facebook";
    	facebookSettingsData.actionType = SettingsData.ACTION_TYPE_CHANGE_FOLLOW_FACEBOOK;
    	facebookSettingsData.type = SettingsData.TEXT_TYPE;
    	
    	SettingsData privacyPolicySettingsData = new SettingsData();
    	privacyPolicySettingsData.title = "Privacy policy";
    	privacyPolicySettingsData.actionType = SettingsData.ACTION_TYPE_CHANGE_PRIVACE_POLICY;
    	privacyPolicySettingsData.type = SettingsData.TEXT_TYPE;
    	
    	SettingsData termsOfUseSettingsData = new SettingsData();
    	termsOfUseSettingsData.title = "Terms of use";
    	termsOfUseSettingsData.actionType = SettingsData.ACTION_TYPE_CHANGE_TERMS_OF_USE;
    	termsOfUseSettingsData.type = SettingsData.TEXT_TYPE;
    	
    	// The two orange rows are section titles. No actionType is set on them, so they keep
    	// SettingsData's default.
    	SettingsData childrenTitleSettingsData = new SettingsData();
    	childrenTitleSettingsData.title = "Children";
    	childrenTitleSettingsData.type = SettingsData.TEXT_ORANGE_TYPE;
    	
    	SettingsData aboutParentsTitleSettingsData = new SettingsData();
    	aboutParentsTitleSettingsData.title = getResources().getString(R.string.prof_settings_about_parents);
    	aboutParentsTitleSettingsData.type = SettingsData.TEXT_ORANGE_TYPE;
    	
    	// The add order sets the display order: five profile rows, the Children title, one row per
    	// child, "Add another", the parents title, then five link rows.
    	mSettingsList.add(personSettingsData);
		mSettingsList.add(emailSettingsData);
		mSettingsList.add(locationSettingsData);
		mSettingsList.add(professionSettingsData);
		mSettingsList.add(descriptionSettingsData);
		
		mSettingsList.add(childrenTitleSettingsData);
		
		if(profileData.childs != null) {
			for (int i = 0; i < mUserManager.profileData.childs.size(); ++i) {
	    		SettingsData data = new SettingsData();
	    		data.title = profileData.childs.get(i).name;
	    		data.type = SettingsData.TEXT_WITH_GENDER_TYPE;
	    		data.actionType = SettingsData.ACTION_TYPE_CHANGE_EDIT_CHILD;
	    		data.genderWithYear = profileData.childs.get(i).gender + ", " + ProfilesManager.calculationAge(profileData.childs.get(i).dob, "", "");    		
	    		data.isPrivate = profileData.childs.get(i).isPublic;
	    		// childId travels with the row so onItemClick can pass it to the child editor as
	    		// "childrenId".
	    		data.childId = profileData.childs.get(i).id;
	    		
	    		mSettingsList.add(data);
			}
		}
		
		mSettingsList.add(addChildrenSettingsData);
		mSettingsList.add(aboutParentsTitleSettingsData);
		
		mSettingsList.add(sendFeedbackSettingsData); 
		mSettingsList.add(twitterSettingsData);
		mSettingsList.add(facebookSettingsData);
		mSettingsList.add(privacyPolicySettingsData);
		mSettingsList.add(termsOfUseSettingsData);
    }
          
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	((PNApplication)getApplication()).sendGA("Settings screen");
    	// Rebuilt here so changes saved by the edit activities launched from this screen appear on
    	// return.
    	createSettingList(UserProfileManager.getInstance(this).profileData);
		mProfileImage.setImage(mUserManager.profileData.picture, mUserManager.profileData.firstName);
    	// Needed because the list was changed in place outside the adapter.
    	mAdapter.notifyDataSetChanged();
    }
    
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		// Adapter positions exclude the header, so position 1 (the first row under the header)
		// maps to item 0, the person row.
		SettingsData currentSettingData = mAdapter.getItem(position - 1);
		
		// actionType values are assigned in createSettingList
		switch(currentSettingData.actionType) {
		
		case SettingsData.ACTION_TYPE_CHANGE_PERSON_DATA : 
			Intent personalNameIntent = new Intent(this, EditPersonDataActivity.class);
			// The person editor receives the raw names from the profile, not the combined row
			// title.
			personalNameIntent.putExtra("firstName", mUserManager.profileData.firstName);
			personalNameIntent.putExtra("lastName", mUserManager.profileData.lastName);
			startActivity(personalNameIntent);
			break;

		case SettingsData.ACTION_TYPE_CHANGE_EMAIL :
			// Email, location, profession and description share one editor activity, told apart by
			// the ACTION_TYPE extra.
			Intent emailIntent = new Intent(this, EditProfileDateActivity.class);
			emailIntent.putExtra("ACTION_TYPE", SettingsData.ACTION_TYPE_CHANGE_EMAIL);
			// editTextData is sent only when a real value exists, so placeholder titles such as
			// "Add your email address" are never pre-filled in the editor.
			if(mUserManager.profileData.email != null) {
				if(!mUserManager.profileData.email.equals("")) {
					emailIntent.putExtra("editTextData", currentSettingData.title);
				}
			}
			startActivity(emailIntent);
			break;
			
		case SettingsData.ACTION_TYPE_CHANGE_LOCATION :
			Intent imhereIntent = new Intent(this, EditProfileDateActivity.class);
			if(mUserManager.profileData.homePostcode != null) {
				if(!mUserManager.profileData.homePostcode.equals("")) {
					// Sends the displayed title, i.e. the upper-cased postcode rather than the
					// stored value.
					imhereIntent.putExtra("editTextData", currentSettingData.title);
				}
			}
			imhereIntent.putExtra("ACTION_TYPE", SettingsData.ACTION_TYPE_CHANGE_LOCATION);
			startActivity(imhereIntent);
			break;
			
		case SettingsData.ACTION_TYPE_CHANGE_PROFESSION : 
			Intent professionIntent = new Intent(this, EditProfileDateActivity.class);
			if(mUserManager.profileData.headline != null) {
				if(!mUserManager.profileData.headline.equals("")) {
					professionIntent.putExtra("editTextData", currentSettingData.title);
				}
			}
			professionIntent.putExtra("ACTION_TYPE", SettingsData.ACTION_TYPE_CHANGE_PROFESSION);
			startActivity(professionIntent);
			break;
			
		case SettingsData.ACTION_TYPE_CHANGE_DESCRIPTION :
			Intent descriptionIntent = new Intent(this, EditProfileDateActivity.class);
			if(mUserManager.profileData.description != null) {
				if(!mUserManager.profileData.description.equals("")) {
					descriptionIntent.putExtra("editTextData", currentSettingData.title);
				}
			}
			descriptionIntent.putExtra("ACTION_TYPE", SettingsData.ACTION_TYPE_CHANGE_DESCRIPTION);
			startActivity(descriptionIntent);
			break;
			
		case SettingsData.ACTION_TYPE_CHANGE_ADD_CHILD :
			Intent childIntent = new Intent(this, EditChildDataActivity.class);
			// Adding a child sends no childrenId; editing one sends the id stored on the row.
			childIntent.putExtra("ACTION_TYPE", SettingsData.ACTION_TYPE_CHANGE_ADD_CHILD);
			startActivity(childIntent);
			break;
		
		case SettingsData.ACTION_TYPE_CHANGE_EDIT_CHILD :
			Intent editChildIntent = new Intent(this, EditChildDataActivity.class);
			editChildIntent.putExtra("childrenId", currentSettingData.childId);
			editChildIntent.putExtra("ACTION_TYPE", SettingsData.ACTION_TYPE_CHANGE_EDIT_CHILD);
			startActivity(editChildIntent);
			break;
			
		case SettingsData.ACTION_TYPE_CHANGE_SEND_FEEDBACK :
			// Feedback is sent through UserProfileManager with the general feedback string
			// resource.
			mUserManager.sendFeedback(this, getResources().getString(R.string.feedback_general));
			break;
			
		case SettingsData.ACTION_TYPE_CHANGE_FOLLOW_TWITTER :
			// Each link row opens its fixed address through openBrowser.
			openBrowser("https://twitter.com/ExampleApp");
			break;
			
		case SettingsData.ACTION_TYPE_CHANGE_FOLLOW_FACEBOOK :
			openBrowser("https://www.facebook.com/exampleapp");
			break;
			
		case SettingsData.ACTION_TYPE_CHANGE_PRIVACE_POLICY :
			openBrowser("http://static.app.example/privacy-policy.html");
			break;
			
		case SettingsData.ACTION_TYPE_CHANGE_TERMS_OF_USE :
			openBrowser("http://static.app.example/terms-of-use.html");
			break;
			
		}
	}

    private void openBrowser(String uri) {
    	try {
    		Intent intent = new Intent(Intent.ACTION_VIEW , Uri.parse(uri));
    		// Wrapped in a chooser so the user picks the browser. If nothing can handle the
    		// intent, the catch below shows a toast instead of crashing.
    		intent = Intent.createChooser(intent, "Choose browser");
    		startActivity(intent);
    	} catch (ActivityNotFoundException ex) {
			Toast.makeText(this , "No application can handle this request."
					+ " Please install a webbrowser",  Toast.LENGTH_LONG).show();
    	}

    }
    
	@Override
	public void onClick(View view) {
		// One handler serves both dialog buttons, the delete-account button and the change-photo
		// button.
		switch(view.getId()) {
		case R.id.custom_alert_positive_btn :
			// With no network the tap does nothing here and the dialog stays open. Otherwise the
			// request starts and the dialog closes at once, without waiting for the reply.
			if(isNetworkAvailable(getApplicationContext())) {
				deleteAccount();
				mDialog.dismiss();
			}
			break;
			
		case R.id.custom_alert_negative_btn :
			mDialog.dismiss();
			break;
			
		case R.id.profile_setting_btn_delete_account :
			mDialog.show();
			break;
			
		case R.id.profile_settings_image_choosen :
			selectImageSourceDialog().show();
			break;
			
		}
	}

	/**
	 * Delete user account method
	 */
	private void deleteAccount() {
		// The spinner stays visible until onSuccess or onFailure hides it.
		setProgressBarIndeterminateVisibility(true);
		// The request carries no fields set here; only the base authenticated data is sent.
		BaseAuthenticatedRequestData data = new BaseAuthenticatedRequestData();
		
		AppService.deleteProfile(this, data,new ResponseHandler<BaseResponce>(BaseResponce.class) {

			@Override
			public void onSuccess(BaseResponce responce) {
				
				setProgressBarIndeterminateVisibility(false);
				
				// Long polling is disconnected before chat data is cleared.
				ChatsManager.getInstance(getApplicationContext()).longPollingDisconnect();			
				ChatsManager.getInstance(getApplicationContext()).clearData();
				
				UserProfileManager.getInstance(getApplicationContext()).clearCache();

				AccountManager.clearData(getApplicationContext());
				// The stored token is overwritten with an empty string after the account data is
				// cleared.
				AccountManager.saveToken(getApplicationContext(), "");
				
				NotificationMenager.cleanAllNotifications(getApplicationContext());
				
				Intent intentAppSettings = new Intent(getApplicationContext(), AuthActivity.class);
				// NEW_TASK together with CLEAR_TASK removes this activity and its back stack, so
				// back cannot return to the deleted profile.
				intentAppSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intentAppSettings);
			}
			
			@Override
			public void onFailure(BaseResponce responce) {
				
				// A null response is reported as a connectivity problem; otherwise the server's
				// description is shown.
				if(responce != null) {
					Toast.makeText(getApplicationContext(), responce.description, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getApplicationContext(), "Check internet connection", Toast.LENGTH_SHORT).show();
				}
				
				setProgressBarIndeterminateVisibility(false);
			}

		});
	}
	
	/**
	 * Image choose method from camera or gallery
	 */
	private AlertDialog selectImageSourceDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The click handler matches on these label texts, so a label and its comparison must be
		// changed together.
		final CharSequence[] items = { "From Camera", "From SD Card" };
		builder.setTitle("Select photo source");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				if (items[item].equals("From Camera")) {
					Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// Snapshot of gallery names taken before the camera runs; delete() depends on
					// it being current.
					FillPhotoList();
					// A fresh timestamped file is set as the capture target and stored in
					// mCurrentUri for the result handler.
					setsFilePath(getTempFileString());
					cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCurrentUri);
					startActivityForResult(cameraIntent, REQUEST_FROM_CAMERA);
				} else {
					Intent galleryIntent = new Intent(Intent.ACTION_PICK,
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(galleryIntent, REQUEST_FROM_GALLERY);
				}
			}
		});
		return builder.create();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results for each request code are ignored without a message.
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_FROM_CAMERA:
			if (resultCode != RESULT_OK)
				break;
			// The camera returns no useful data here, so the URI saved before launch is used. The
			// empty source tag marks this as a camera capture.
			startCroppingImageActivity(mCurrentUri, "");
			break;

		case REQUEST_FROM_GALLERY:
			if (resultCode != RESULT_OK) {
				break;
			}
			// The gallery result carries the chosen image's URI.
			Uri uri = data.getData();
			startCroppingImageActivity(uri, "gallery");

			break;
		case REQUEST_CROPPING:
			if (resultCode == RESULT_OK) {
				// The cropper returns its bytes through the static CroppingImage.tempData field,
				// not the intent. The field is cleared right after reading so the array is not
				// kept.
				byte[] byteArray = CroppingImage.tempData;
				CroppingImage.tempData = null;
				
				UploadAvatarRequestData requestData = new UploadAvatarRequestData();
				requestData.avatar = byteArray;
				setProgressBarIndeterminateVisibility(true);
				AppService.uploadAvatar(this, requestData, new ResponseHandler<UploadAvatarResponceData>(UploadAvatarResponceData.class) {

					@Override
					public void onSuccess(
							UploadAvatarResponceData responce) {
						
						Log.e("Loading image", responce.url);
						// The cache is cleared before setImage so the old avatar is not shown for
						// the new URL.
						mProfileImage.clearCache();
						mProfileImage.setImage(responce.url, mUserManager.profileData.firstName); 
						// The returned URL is also saved into the profile, so onResume's setImage
						// keeps showing the new avatar.
						mUserManager.profileData.picture = responce.url;
						mUserManager.save();
						
						setProgressBarIndeterminateVisibility(false);
						
					}
					
					@Override
					public void onFailure(BaseResponce responce) {
						// On failure the spinner is only hidden; the user gets no message.
						Log.e("Loading image", "fail");
						setProgressBarIndeterminateVisibility(false);
					}
					
				});

			}
			break;
		}
	}
    
	/**
	 * Custom alert dialog creation method
	 */
	private void initializeDialog() {

		mDialog = new Dialog(this);

		// FEATURE_NO_TITLE must be requested before setContentView.
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.setContentView(R.layout.custom_alert_dialog);

		// A transparent window background lets the layout's own background show through.
		mDialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));

		mDialog.setContentView(R.layout.custom_alert_dialog);

		TextView dialogText = ((TextView) mDialog
				.findViewById(R.id.custom_dialog_text));
		dialogText.setText("Are you sure you want to delete your account?");

		TextView dialogTitle = ((TextView) mDialog
				.findViewById(R.id.custom_dialog_title));
		// INVISIBLE, unlike GONE, hides the title but keeps its space in the layout.
		dialogTitle.setVisibility(View.INVISIBLE);

		// Both buttons use this activity as listener; onClick tells them apart by view id.
		mDialog.findViewById(R.id.custom_alert_positive_btn)
				.setOnClickListener(this);
		Button alertOkBtn = ((Button) mDialog
				.findViewById(R.id.custom_alert_positive_btn));
		alertOkBtn.setText("Ok");

		mDialog.findViewById(R.id.custom_alert_negative_btn)
				.setOnClickListener(this);
		Button alertCancelBtn = ((Button) mDialog
				.findViewById(R.id.custom_alert_negative_btn));
		alertCancelBtn.setText("Cancel");
	}
	
	/**
	 * <p>
	 * Start activity for cropping image
	 * <p>
	 * 
	 * @param uri - Uri of original image
	 */
	private void startCroppingImageActivity(Uri uri, String fromGallery) {
		// The URI is first resolved to a file path. If it cannot be resolved, the image is refused
		// with a toast.
		String path = getPath(uri);
		if (path == null) {
			Toast.makeText(this, "You can't use this image. "
					+ "Please choose an image from your SD card.",
					Toast.LENGTH_LONG).show();
		} else {
			mPhoto = scaledBitmap(getPath(uri));
			// Runs on the already downscaled bitmap. It yields null when decoding fails or
			// rotation runs out of memory, which the next check turns into a toast.
			mPhoto = imageOrientationValidator(mPhoto, path);
			if (mPhoto == null) {
				Toast.makeText(this, "You can't use this image. "
						+ "Please choose another one.", Toast.LENGTH_LONG)
						.show();
			} else {
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				// PNG is lossless, so the quality value of 100 has no effect on the output.
				mPhoto.compress(Bitmap.CompressFormat.PNG, 100, stream);
				byte[] byteArray = stream.toByteArray();
				Intent cropIntent = new Intent(this, CroppingImage.class);
				// The bytes are handed over through the static field before the cropper starts;
				// its result later comes back through the same field.
				CroppingImage.tempData = byteArray;
				// Recycled once the bytes exist, since the bitmap is no longer needed.
				mPhoto.recycle();
				if (fromGallery.equals("gallery")) {
					cropIntent.putExtra("gallery", "fromGallery");
				}
				cropIntent.putExtra("uri", uri.toString());
				// Only a camera capture has a taken photo to delete. The deletion runs on its own
				// thread while the cropper starts.
				if (!fromGallery.equals("gallery")) {
					deleteTakenPhoto();
				}
				startActivityForResult(cropIntent, REQUEST_CROPPING);
			}
		}
	}
	
	/**
	 * <p>
	 * Method take String path from Uri
	 * <p>
	 * 
	 * @param uri - uri of original image
	 */
	public String getPath(Uri uri) {
		String selectedImagePath = null;
		// Asks for the DATA column, which holds the file path of a media-store image.
		String[] projection = { MediaStore.Images.Media.DATA };
		if (uri != null) {
			Cursor cursor = getContentResolver().query(uri, projection, null,
					null, null);
			// When the resolver returns no cursor, the URI's own path is used, as with file URIs.
			if (cursor != null) {
				int column_index = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				selectedImagePath = cursor.getString(column_index);
				cursor.close();
			} else {
				selectedImagePath = uri.getPath();
			}
		}
		return selectedImagePath;
	}
	
	/**
	 * <p>
	 * scaled bitmap method
	 * <p>
	 * 
	 * @param path - path of sd card
	 */
	private Bitmap scaledBitmap(String path) {
		BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
		// The first decode reads only the dimensions and allocates no pixels.
		bmpFactoryOptions.inJustDecodeBounds = true;

		BitmapFactory.decodeFile(path, bmpFactoryOptions);
		double widthValue = bmpFactoryOptions.outWidth;
		double heightValue = bmpFactoryOptions.outHeight;
		// The sample size comes from the shorter side divided by 1000, rounded up. A 3000x4000
		// image gives 3, so it decodes at about a third of its size; a 1000x1500 image gives 1, so
		// it is not sampled.
		int devider = 1;
		if (widthValue < heightValue) {
			devider = (int) Math.ceil(widthValue / 1000);
		} else {
			devider = (int) Math.ceil(heightValue / 1000);
		}
		bmpFactoryOptions.inJustDecodeBounds = false;
		// Values below 2 leave the default sample size. The decoder treats inSampleSize as a power
		// of two, rounding down.
		if (devider >= 2) {
			bmpFactoryOptions.inSampleSize = devider;
		}

		// The second decode loads the pixels with the chosen sample size. It returns null if the
		// file cannot be decoded.
		return BitmapFactory.decodeFile(path, bmpFactoryOptions);
	}
	
	/**
	 * <p>
	 * Exif interface
	 * <p>
	 * 
	 * @param bitmap - Bitmap image
	 * @param path - path of sd card
	 */
	private Bitmap imageOrientationValidator(Bitmap bitmap, String path) {

		ExifInterface ei;
		try {
			ei = new ExifInterface(path);
			// Defaults to normal orientation when the tag is missing, so the bitmap is returned
			// unrotated. Mirrored orientations fall through unchanged as well.
			int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);

			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				bitmap = rotateImage(bitmap, 90);
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				bitmap = rotateImage(bitmap, 180);
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				bitmap = rotateImage(bitmap, 270);
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}
	
	private Bitmap rotateImage(Bitmap source, float angle) {
		Bitmap bitmap = null;
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 2;

		try {
			// createBitmap with the rotation matrix and filtering produces a new rotated bitmap.
			// An OutOfMemoryError is caught and null is returned, which startCroppingImageActivity
			// reports as an unusable image.
			bitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(),
					source.getHeight(), matrix, true);
		} catch (OutOfMemoryError err) {
			err.printStackTrace();
		}

		return bitmap;
	}
	
	private void FillPhotoList() {
		// Cleared first so each capture compares against a fresh snapshot.
		GalleryList.clear();
		String[] projection = {MediaStore.Images.Media.DISPLAY_NAME};
		Cursor imagecursor = null;

		Uri u = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		if(u != null) {
			imagecursor = getContentResolver().query(u, projection, null, null, null);
		}
		// moveToFirst returns false for an empty result, so an empty gallery leaves the list
		// empty.
		if(imagecursor != null && imagecursor.moveToFirst()) {
			do {
				GalleryList.add(imagecursor.getString(0));
			} while (imagecursor.moveToNext());
		}
		if(imagecursor != null) {
			imagecursor.close();
		}
	}
	
	private String getTempFileString() {
		// Photos go into a folder at the external storage root named after the app's label,
		// created if missing.
		File photo = new File(Environment.getExternalStorageDirectory(), getString(getApplicationInfo().labelRes));
		if(!photo.exists()){
			photo.mkdir();
		}
		// The file name is the current time in milliseconds plus ".jpg", which keeps each
		// capture's name distinct.
		return  new File(photo, String.valueOf(System.currentTimeMillis()) + ".jpg").getPath();
	}
	
	private void setsFilePath(String sName) {
		// All three fields are reset first; an empty path leaves mCurrentFile and mCurrentUri
		// null.
		mFilePath = sName;
		mCurrentFile = null;
		mCurrentUri = null;
		if (!mFilePath.equalsIgnoreCase("")) {
			mCurrentFile = new File(mFilePath);
			mCurrentUri = Uri.fromFile(mCurrentFile);
		}
	}
	
	public void delete() {
		// Columns are read below by position: 0 is size, 1 is display name, 2 is file path, 3 is
		// row id.
		String[] projection = {
				MediaStore.Images.Media.SIZE,
				MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA,
				MediaStore.Images.ImageColumns._ID };
		Cursor imagecursor = null;

		Uri u = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		if(mCurrentFile != null) {
			// The query runs only when the capture file exists with content; otherwise imagecursor
			// stays null and nothing is changed.
			if(u != null && mCurrentFile.length() > 0) {
				imagecursor = getContentResolver().query(u, projection, null, null, null);
			}
			if(imagecursor != null && imagecursor.moveToFirst()) {
				do {
					boolean bFound = false;
					// Case-insensitive linear search of the pre-capture snapshot.
					for (String sGallery:GalleryList){
						if(sGallery.equalsIgnoreCase(imagecursor.getString(1))){
							bFound = true;
							break;
						}
					}
					// The first row whose name was not in the snapshot is taken as the capture's
					// media-store copy.
					if(!bFound){
						File tmp = new File(imagecursor.getString(2));
						if(tmp.exists()) {
							// If that copy is larger than the capture file, its bytes replace the
							// capture file's contents.
							if(mCurrentFile.length() < imagecursor.getLong(0)) {
								if( mCurrentFile.delete()) {
									try {
										mCurrentFile.createNewFile();
										FileChannel source = null;
										FileChannel destination = null;
										try {
											source = new FileInputStream(tmp).getChannel();
											destination = new FileOutputStream(mCurrentFile).getChannel();
											// Copies the whole source channel into the recreated
											// capture file.
											destination.transferFrom(source, 0, source.size());
										}
										finally {
											if (source != null) {
												source.close();
											}
											if (destination != null) {
												destination.close();
											}
										}
									} catch (IOException e) {
									}
								}
							}
						}
						ContentResolver cr = getContentResolver();
						// The matched media row is removed by id whether or not the copy ran.
						cr.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.ImageColumns._ID + "=" + imagecursor.getString(3), null);
						imagecursor.close();
						// Only the first unmatched row is handled; the cursor is closed before
						// returning.
						return;
					}
				} while (imagecursor.moveToNext());
			}
			if(imagecursor != null) {
				imagecursor.close();
			}
		}
	}
	
	private void deleteTakenPhoto() {
		// delete() runs on a new thread. It reads mCurrentFile and GalleryList from that thread
		// while the UI thread goes on to start the cropper.
		class AsyncDelete implements Runnable {
			public void run() {
				delete();
			}
		}
		(new Thread(new AsyncDelete())).start();
	}
}
