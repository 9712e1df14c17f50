/*
 * Lets the user edit their own first and last name, date of birth, gender and two visibility
 * switches, and saves them through AppService.setProfileValue. onCreate fills the names from the
 * intent's "firstName" and "lastName" extras and the rest from the shared UserProfileManager
 * profile, showing each switch as the inverse of its stored private flag. The menu's save action
 * runs validate, then saveData uploads a new ProfileData and, on success, copies the form values
 * into the cached profile, saves it and closes. Typing in a name field or scrolling the form
 * clears error messages on the fields.
 */
package com.torvevan.app.main;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.torvevan.app.ActionBarActivity;
import com.torvevan.app.PNApplication;
import com.torvevan.app.R;
import com.torvevan.app.UserProfileManager;
import com.torvevan.app.service.AppService;
import com.torvevan.app.service.BaseResponce;
import com.torvevan.app.service.ProfileData;
import com.torvevan.app.service.ResponseHandler;
import com.torvevan.app.uicontrols.Button;
import com.torvevan.app.uicontrols.EditText;
import com.torvevan.app.uicontrols.ObservableScrollView;
import com.torvevan.app.uicontrols.RadioButton;
import com.torvevan.app.uicontrols.ScrollViewListener;
import com.torvevan.app.uicontrols.Switch;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Also listens to the scroll view so scrolling can remove error popups that would otherwise float
 * over moved fields.
 */
public class EditPersonDataActivity extends ActionBarActivity implements View.OnClickListener, DatePickerDialog.OnDateSetListener, ScrollViewListener {

	private EditText mEdTxtFirstName;
	private EditText mEdTxtLastName;
	private Switch mSwitch;
	private Switch mSwitchDob;
	private Button mBtnPickDate;
	private DatePickerDialog mDatePicker;
	/**
	 * Set by onDateSet during onCreate, so it is non-null afterwards; saveData formats it for the
	 * upload and the cache.
	 */
	private Date mSelectedDate;
	private Intent mIntent;
	/**
	 * Only used in onCreate to hold the default start date and then the date the picker opens on.
	 */
	private Calendar mCalendar;
	/**
	 * Two-digit day with English month names fixed by Locale.UK, for example "05 June 2014".
	 */
	private SimpleDateFormat mDateFormat;
	private RadioGroup mRdgGenderGroup;
	private UserProfileManager mUserManager;

	/**
	 * Format for sending birthdate to server (e.g. 20140612)
	 */
	private SimpleDateFormat mFormatForUpload;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before super.onCreate and setContentView, since window features cannot be
		// requested after content is added; it backs the upload spinner.
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);

		this.overridePendingTransition(R.anim.slide_in_left, R.anim.stay);

		setContentView(R.layout.fragment_setup_profile);

		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);	
		setProgressBarIndeterminateVisibility(false);

		ObservableScrollView mScrollView = (ObservableScrollView) this.findViewById(R.id.setup_profile_scroll_view);
		mScrollView.setScrollViewListener(this);

		mIntent = getIntent();
		mUserManager = UserProfileManager.getInstance(this);
		mFormatForUpload = new SimpleDateFormat("yyyyMMdd", Locale.UK);
		mDateFormat = new SimpleDateFormat("dd MMMM yyyy", Locale.UK);
		mEdTxtFirstName = (EditText) findViewById(R.id.ed_txt_first_name);
		mEdTxtFirstName.setText(mIntent.getStringExtra("firstName"));
		mEdTxtLastName = (EditText) findViewById(R.id.ed_txt_last_name);
		mEdTxtLastName.setText(mIntent.getStringExtra("lastName"));
		setOnTextChangeListener(mEdTxtFirstName);
		setOnTextChangeListener(mEdTxtLastName);
		mSwitch = (Switch) findViewById(R.id.switch_profile_visibility);
		mSwitchDob = (Switch) findViewById(R.id.switch_dob_profile_visibility);
		// With both names empty the profile is treated as new, so both fields start as not public.
		if (mEdTxtFirstName.getText().toString().isEmpty() && mEdTxtLastName.getText().toString().isEmpty()) {
			mSwitch.setChecked(false);
			mSwitchDob.setChecked(false);
		} else {
			// A checked switch means visible, so each shows the inverse of its stored private
			// flag.
			mSwitch.setChecked(!mUserManager.profileData.lastNamePrivate);
			mSwitchDob.setChecked(!mUserManager.profileData.dob_private);
		}
		mBtnPickDate = (Button) findViewById(R.id.btn_pick_date);
		mBtnPickDate.setOnClickListener(this);
		mCalendar = UserProfileManager.getStartBitrthDate();
		// If date of birth already in profile -- show it, else show default start date
		if (mUserManager.profileData.dob == null || mUserManager.profileData.dob.equals("")) {
			mSelectedDate = mCalendar.getTime();
		} else {
			try {
				// A stored value such as "20140612" parses to 12 June 2014.
				mSelectedDate = mFormatForUpload.parse(mUserManager.profileData.dob);
			} catch (ParseException e) {
				// A date in another form shows the default start date, as a missing one does.
				e.printStackTrace();
				mSelectedDate = mCalendar.getTime();
			}
		}
		mCalendar.setTime(mSelectedDate);
		mDatePicker = new DatePickerDialog(this, this, mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH));
		// The upper bound comes from UserProfileManager.getMaxBitrthDateForParent.
		mDatePicker.getDatePicker().setMaxDate(UserProfileManager.getMaxBitrthDateForParent().getTimeInMillis());
		// Passing null reuses the picker callback to set mSelectedDate and the button label; the
		// view argument is never read.
		onDateSet(null, mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH));
		mRdgGenderGroup = (RadioGroup) findViewById(R.id.radio_group_gender);
		RadioButton rdbMale = (RadioButton) findViewById(R.id.r_btn_male);
		RadioButton rdbFemale = (RadioButton) findViewById(R.id.r_btn_female);
		RadioButton rdbUnknown = (RadioButton) findViewById(R.id.r_btn_unknown);
		// The stored gender must equal a button's label text exactly; if none matches, nothing is
		// checked and validate refuses to save until one is chosen.
		if (rdbMale.getText().equals(mUserManager.profileData.gender)) {
			rdbMale.setChecked(true);
		} else if (rdbFemale.getText().equals(mUserManager.profileData.gender)) {
			rdbFemale.setChecked(true);
		} else if (rdbUnknown.getText().equals(mUserManager.profileData.gender)) {
			rdbUnknown.setChecked(true);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		this.overridePendingTransition(R.anim.stay, R.anim.slide_out_left);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
		case android.R.id.home:
				hideKeyboard();
				finish();
				overridePendingTransition(R.anim.stay, R.anim.slide_out_left);
				return true;
			
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.advanced_search, menu);

		MenuItem saveItem = menu.findItem(R.id.search_params_save);
		saveItem.getActionView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				if (validate()) {
					saveData();
				}
			}
		});
		return true;
	}

	/**
	 * Save first name, last name, date of birth and gender data on server.
	 */
	private void saveData() {
		setProgressBarIndeterminateVisibility(true);
		ProfileData profile = new ProfileData();
		profile.firstName = mEdTxtFirstName.getText().toString().trim();
		profile.lastName = mEdTxtLastName.getText().toString().trim();
		// Unchecked switch means private, so each flag is the inverse of its switch.
		profile.lastNamePrivate = !mSwitch.isChecked();
		profile.dob = mFormatForUpload.format(mSelectedDate);
		profile.dob_private = !mSwitchDob.isChecked();
		// Relies on validate having refused any save with no gender checked, since no checked
		// button would make findViewById return null here.
		profile.gender = ((RadioButton) findViewById(mRdgGenderGroup.getCheckedRadioButtonId())).getText().toString();

		AppService.setProfileValue(getApplicationContext(), profile, new ResponseHandler<BaseResponce>(BaseResponce.class) {
			@Override
			public void onSuccess(BaseResponce responce) {
				// Values are read from the form again, so the cache gets the form as it stands
				// when the response arrives.
				mUserManager.profileData.firstName = mEdTxtFirstName.getText().toString().trim();
				mUserManager.profileData.lastName = mEdTxtLastName.getText().toString().trim();
				mUserManager.profileData.lastNamePrivate = !mSwitch.isChecked();
				mUserManager.profileData.dob = mFormatForUpload.format(mSelectedDate);
				mUserManager.profileData.dob_private = !mSwitchDob.isChecked();
				mUserManager.profileData.gender = ((RadioButton) findViewById(mRdgGenderGroup.getCheckedRadioButtonId())).getText().toString();
				mUserManager.save();
				setProgressBarIndeterminateVisibility(false);
				finish();
				EditPersonDataActivity.this.overridePendingTransition(R.anim.stay, R.anim.slide_out_left);
			}

			@Override
			public void onFailure(BaseResponce responce) {
				// On failure the screen stays open with the user's edits and the progress indicator
				// stops.
				setProgressBarIndeterminateVisibility(false);
			}
		});
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(year, monthOfYear, dayOfMonth);
		mSelectedDate = calendar.getTime();
		mBtnPickDate.setText(mDateFormat.format(mSelectedDate));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_pick_date:
			mDatePicker.show();
			break;
		}

	}

	/**
	 * Returns true only when both names pass and a gender is checked. Last name is tested before
	 * first name, so when both fail the focus lands on the first name.
	 */
	private boolean validate() {
		boolean cancel = false;
		View focusView = null;

		// Reset errors.
		mEdTxtFirstName.setError(null);
		mEdTxtLastName.setError(null);

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mEdTxtFirstName.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(mEdTxtLastName.getWindowToken(), 0);
		// Store values at the time of the save attempt.
		String firstName = mEdTxtFirstName.getText().toString().trim();
		String secondName = mEdTxtLastName.getText().toString().trim();

		// Check for a valid last name
		if (TextUtils.isEmpty(secondName) || secondName.startsWith(".") || secondName.startsWith("-")) {
			mEdTxtLastName.setError(getString(R.string.profile_data_incorrect_last_name));
			focusView = mEdTxtLastName;
			cancel = true;
		}

		// Check for a valid first name
		if (TextUtils.isEmpty(firstName) || firstName.startsWith(".") || firstName.startsWith("-")) {
			mEdTxtFirstName.setError(getString(R.string.profile_data_incorrect_name));
			focusView = mEdTxtFirstName;
			cancel = true;
		}
		if (cancel) {
			// There was an error; don't attempt save and focus the first
			// form field with an error.
			focusView.requestFocus();
			return false;
		} else if (mRdgGenderGroup.getCheckedRadioButtonId() == -1) {
			Toast.makeText(getApplicationContext(), "Choose your gender", Toast.LENGTH_SHORT).show();
			return false;
		} else {
			return true;
		}
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mEdTxtFirstName.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(mEdTxtLastName.getWindowToken(), 0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		((PNApplication) getApplication()).sendGA("Settings-Profile screen");
	}

	@Override
	public void onScrollChanged(ObservableScrollView scrollView, final int x, final int y, final int oldx, final int oldy) {
		// The error is cleared through post, so setError runs on a later pass of the UI thread
		// rather than inside the scroll callback.
		if (mEdTxtFirstName.getError() != null) {
			mEdTxtFirstName.post(new Runnable() {
				@Override
				public void run() {
					mEdTxtFirstName.setError(null);
				}
			});

		}
		if (mEdTxtLastName.getError() != null) {
			mEdTxtLastName.post(new Runnable() {
				@Override
				public void run() {
					mEdTxtLastName.setError(null);
				}
			});
		}
	}

	/**
	 * Attaches a watcher that clears this field's error as soon as its text changes, so a fixed
	 * field loses its error mark.
	 */
	private void setOnTextChangeListener(final EditText editText) {
		editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (editText != null) {
					editText.setError(null);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

}
