package com.torvevan.app.main;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.torvevan.app.ActionBarActivity;
import com.torvevan.app.PNApplication;
import com.torvevan.app.R;
import com.torvevan.app.UserProfileManager;
import com.torvevan.app.data.SettingsData;
import com.torvevan.app.service.AppService;
import com.torvevan.app.service.BaseAuthenticatedRequestData;
import com.torvevan.app.service.BaseResponce;
import com.torvevan.app.service.GetProfileResponceData;
import com.torvevan.app.service.ProfileAdvanceData;
import com.torvevan.app.service.ProfileData;
import com.torvevan.app.service.ResponseHandler;
import com.torvevan.app.uicontrols.EditText;
import com.torvevan.app.uicontrols.Switch;

/**
 * Edits one profile field, chosen by "ACTION_TYPE" (SettingsData's email, location, profession or
 * description action). Email and postcode also have their visibility switch (on = shown to
 * others). After a save the profile is loaded again.
 */
public class EditProfileDateActivity extends ActionBarActivity {

	private static final int TYPE_EMAIL = SettingsData.ACTION_TYPE_CHANGE_EMAIL;
	private static final int TYPE_POSTCODE = SettingsData.ACTION_TYPE_CHANGE_LOCATION;
	private static final int TYPE_PROFESSION = SettingsData.ACTION_TYPE_CHANGE_PROFESSION;

	private int mActionType;
	private EditText mEdtValue;
	private Switch mSwtVisibility;
	private UserProfileManager mUserManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.slide_in_left, R.anim.stay);
		setContentView(R.layout.fragment_setup_location);
		setProgressBarIndeterminateVisibility(false);
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		mUserManager = UserProfileManager.getInstance(this);
		ProfileAdvanceData profile = mUserManager.profileData;
		mActionType = getIntent().getIntExtra("ACTION_TYPE", TYPE_EMAIL);
		mEdtValue = (EditText) findViewById(R.id.ed_txt_postcode);
		mEdtValue.setText(getIntent().getStringExtra("editTextData"));
		mSwtVisibility = (Switch) findViewById(R.id.switch_profile_visibility);

		String[] titles = { getString(R.string.prompt_email), getString(R.string.ed_txt_hint_postcode),
				"Profession", "Description" };
		setTitle(titles[mActionType - 1]);
		mEdtValue.setHint(titles[mActionType - 1]);
		if (mActionType != TYPE_POSTCODE) {
			// The layout is the postcode screen's: its overview text (the first view) and its input
			// type are the postcode's.
			((ViewGroup) mEdtValue.getParent()).getChildAt(0).setVisibility(View.GONE);
			mEdtValue.setInputType(mActionType == TYPE_EMAIL
					? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS : InputType.TYPE_CLASS_TEXT);
		}
		if (mActionType == TYPE_EMAIL) {
			mSwtVisibility.setText("Show my email on my profile");
			mSwtVisibility.setChecked(!Boolean.TRUE.equals(profile.emailPrivate));
		} else if (mActionType == TYPE_POSTCODE) {
			mSwtVisibility.setChecked(!Boolean.TRUE.equals(profile.homePrivate));
		} else {
			mSwtVisibility.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.advanced_search, menu);
		menu.findItem(R.id.search_params_save).getActionView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		return true;
	}

	private void save() {
		String value = mEdtValue.getText().toString().trim();
		if (TextUtils.isEmpty(value)) {
			mEdtValue.setError(getString(mActionType == TYPE_POSTCODE
					? R.string.profile_data_incorrect_location : R.string.error_field_required));
			return;
		}
		boolean isPrivate = !mSwtVisibility.isChecked();
		ProfileData data = new ProfileData();
		switch (mActionType) {
		case TYPE_EMAIL:
			data.email = value;
			data.emailPrivate = isPrivate;
			break;
		case TYPE_POSTCODE:
			data.homePostcode = value;
			data.homePrivate = isPrivate;
			break;
		case TYPE_PROFESSION:
			data.headline = value;
			break;
		default:
			data.description = value;
			break;
		}
		setProgressBarIndeterminateVisibility(true);
		AppService.setProfileValue(getApplicationContext(), data, new ResponseHandler<BaseResponce>(BaseResponce.class) {

			@Override
			public void onSuccess(BaseResponce responce) {
				// Reloaded rather than patched, as the server geocodes a new postcode.
				AppService.getProfileValue(getApplicationContext(), new BaseAuthenticatedRequestData(),
						new ResponseHandler<GetProfileResponceData>(GetProfileResponceData.class) {

							@Override
							public void onSuccess(GetProfileResponceData responce) {
								mUserManager.profileData = responce.profile;
								mUserManager.save();
								setProgressBarIndeterminateVisibility(false);
								finish();
								overridePendingTransition(R.anim.stay, R.anim.slide_out_left);
							}

							@Override
							public void onFailure(BaseResponce responce) {
								setProgressBarIndeterminateVisibility(false);
							}
						});
			}

			@Override
			public void onFailure(BaseResponce responce) {
				setProgressBarIndeterminateVisibility(false);
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			overridePendingTransition(R.anim.stay, R.anim.slide_out_left);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		((PNApplication) getApplication()).sendGA("Settings-Edit screen");
	}
}
