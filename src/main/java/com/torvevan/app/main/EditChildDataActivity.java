/*
 * Lets the user enter a child's name, gender, visibility switch and date of birth, sends them
 * through AppService and, on success, writes the result into the shared UserProfileManager profile
 * before closing. onCreate picks the mode: with a missing or empty child list, or any action other
 * than edit, the form is set up for a new child; otherwise the child whose id matches the intent
 * is loaded. The menu's save action checks the name, then saveData builds a fresh ChildData and
 * calls addChild or updateChild by action type. mSelectedDate is the date shared by the picker
 * callback, the button label and the upload.
 */
package com.torvevan.app.main;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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

import com.torvevan.app.ActionBarActivity;
import com.torvevan.app.PNApplication;
import com.torvevan.app.R;
import com.torvevan.app.UserProfileManager;
import com.torvevan.app.data.SettingsData;
import com.torvevan.app.service.AddChildResponseData;
import com.torvevan.app.service.AppService;
import com.torvevan.app.service.BaseResponce;
import com.torvevan.app.service.ChildData;
import com.torvevan.app.service.ResponseHandler;
import com.torvevan.app.uicontrols.Button;
import com.torvevan.app.uicontrols.EditText;
import com.torvevan.app.uicontrols.RadioButton;
import com.torvevan.app.uicontrols.Switch;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Screen for adding or editing one child of the current profile. ACTION_TYPE_CHANGE_EDIT_CHILD
 * edits the child whose id arrives as "childrenId"; ACTION_TYPE_CHANGE_ADD_CHILD adds a new one.
 * The date is kept as a Date and turned into "yyyyMMdd" for upload and into "d MMMM yyyy" for the
 * button.
 */
public class EditChildDataActivity extends ActionBarActivity implements View.OnClickListener, DatePickerDialog.OnDateSetListener {

	Handler handler;
	private DatePickerDialog mDatePicker;
	private Button mBtnPickDate;
	/**
	 * Set by onDateSet, which both setup paths call, so it is non-null once onCreate ends;
	 * saveData reads it for the upload string.
	 */
	private Date mSelectedDate;
	private EditText mEdtChildName;
	private RadioGroup mRdgGenderGroup;
	private Switch mSwitch;
	private Intent mIntent;
	/**
	 * In edit mode this is the same object held in the profile's child list; otherwise it stays an
	 * empty ChildData.
	 */
	private ChildData mChildData;
	private UserProfileManager mUserManager;
	/**
	 * Built anew by saveData on every save; the response callbacks store this very object in the
	 * profile list.
	 */
	private ChildData mChildDataForUpload;

	// permits convert Date in different String formats for using
	private SimpleDateFormat mUploadDataFormat;
	private SimpleDateFormat mDataPickerFormat;
	/**
	 * Stays -1 when the intent carries no "childrenId" extra.
	 */
	private int mChildId;
	private int mActionType;
	/**
	 * Position of the edited child, found once in onCreate; updateChild replaces the element at
	 * this index on success.
	 */
	private int mIndexInChildList;

	@SuppressLint("SimpleDateFormat")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is added, so this precedes
		// super.onCreate and setContentView; it enables the spinner toggled during uploads.
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);

		this.overridePendingTransition(R.anim.slide_in_left, R.anim.stay);
		this.getActionBar().setTitle("Child");
		setContentView(R.layout.fragment_setup_child);

		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		mIntent = getIntent();
		mChildId = mIntent.getIntExtra("childrenId", -1);
		mActionType = mIntent.getIntExtra("ACTION_TYPE", -1);
		// Neither format gets a locale, so the month name on the button follows the device's
		// default locale.
		mUploadDataFormat = new SimpleDateFormat("yyyyMMdd");
		mDataPickerFormat = new SimpleDateFormat("d MMMM yyyy");

		setProgressBarIndeterminateVisibility(false);

		// The layout's own add button is hidden; saving goes only through the menu action.
		findViewById(R.id.btn_add_child).setVisibility(View.GONE);
		mBtnPickDate = (Button) findViewById(R.id.btn_pick_date);
		mBtnPickDate.setOnClickListener(this);
		mEdtChildName = (EditText) findViewById(R.id.ed_txt_childs_name);
		// Clears the error that a rejected save put on the name field as soon as the user types
		// again.
		mEdtChildName.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (mEdtChildName != null) {
					mEdtChildName.setError(null);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		mSwitch = (Switch) findViewById(R.id.switch_profile_visibility);
		mRdgGenderGroup = (RadioGroup) findViewById(R.id.radio_group_gender);

		mChildData = new ChildData();

		mUserManager = UserProfileManager.getInstance(this);

		// A missing or empty list always gives the new-child form, whatever the action type says.
		if (mUserManager.profileData.childs == null || mUserManager.profileData.childs.size() == 0) {
			setNewChildView();
		} else {
			if (mActionType == SettingsData.ACTION_TYPE_CHANGE_EDIT_CHILD) {
				// getIndexInChildList matches on id, so edit mode needs the intent's child id to
				// be present in the list.
				mIndexInChildList = getIndexInChildList();
				mChildData = mUserManager.profileData.childs.get(mIndexInChildList);
				setChildData();
			} else {
				setNewChildView();
			}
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

	/**
	 * Get index of child in list from UserProfileManager by value of mChildId
	 * 
	 * @return index of child in list or -1 if there is no child with such id
	 */
	private int getIndexInChildList() {
		int index = -1;
		for (int i = 0; i < mUserManager.profileData.childs.size(); i++) {
			if (mUserManager.profileData.childs.get(i).id == mChildId) {
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * Fills the form from mChildData. dob is read as "yyyyMMdd", for example "20140612".
	 */
	private void setChildData() {
		mEdtChildName.setText(mChildData.name);
		mSwitch.setChecked(mChildData.isPublic);
		try {
			mSelectedDate = mUploadDataFormat.parse(mChildData.dob);
		} catch (ParseException e) {
			// A date in another form opens on the same start date that a new child gets.
			e.printStackTrace();
			mSelectedDate = UserProfileManager.getStartBitrthDate().getTime();
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(mSelectedDate);
		mDatePicker = new DatePickerDialog(this, this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

		Calendar nowCalendar = Calendar.getInstance();
		// The latest pickable date is the same day one year from now.
		nowCalendar.set(Calendar.YEAR, nowCalendar.get(Calendar.YEAR) + 1);

		mDatePicker.getDatePicker().setMaxDate(nowCalendar.getTimeInMillis());

		// Routed through onDateSet so mSelectedDate and the button get the same state a picker
		// choice would give; the view argument is unused, so null is passed.
		onDateSet(null, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

		mBtnPickDate.setText(mDataPickerFormat.format(mSelectedDate));

		RadioButton rdbBoy = (RadioButton) findViewById(R.id.r_btn_male);
		RadioButton rdbGirl = (RadioButton) findViewById(R.id.r_btn_female);
		RadioButton rdbUnknown = (RadioButton) findViewById(R.id.r_btn_unknown);
		// The stored gender must equal a button's label text exactly; if none matches, no button
		// is checked and saveData falls back to "Unknown".
		if (rdbBoy.getText().equals(mChildData.gender)) {
			rdbBoy.setChecked(true);
		} else if (rdbGirl.getText().equals(mChildData.gender)) {
			rdbGirl.setChecked(true);
		} else if (rdbUnknown.getText().equals(mChildData.gender)) {
			rdbUnknown.setChecked(true);
		}
	}

	private void saveData() {
		setProgressBarIndeterminateVisibility(true);
		mChildDataForUpload = new ChildData();
		mChildDataForUpload.name = mEdtChildName.getText().toString().trim();
		mChildDataForUpload.isPublic = mSwitch.isChecked();
		// With no button checked the id is -1, for which findViewById yields null, hence the null
		// check below.
		RadioButton currentButton = (RadioButton) findViewById(mRdgGenderGroup.getCheckedRadioButtonId());
		if (currentButton == null) {
			mChildDataForUpload.gender = "Unknown";
		} else {
			mChildDataForUpload.gender = currentButton.getText().toString();
		}
		// For example 12 June 2014 becomes "20140612", the same form setChildData parses.
		mChildDataForUpload.dob = mUploadDataFormat.format(mSelectedDate);
		// Only the add action creates a child; every other action updates one.
		if (mActionType == SettingsData.ACTION_TYPE_CHANGE_ADD_CHILD) {
			addChild(mChildDataForUpload);
		} else {
			// Carries the existing id so the server updates the same child instead of creating
			// one.
			mChildDataForUpload.id = mChildData.id;
			updateChild(mChildDataForUpload);
		}
	}

	private void updateChild(ChildData data) {
		AppService.updateChild(getApplicationContext(), data, new ResponseHandler<BaseResponce>(BaseResponce.class) {
			@Override
			public void onSuccess(BaseResponce responce) {
				// Replaces the edited child in place at the index found in onCreate, then save
				// persists the profile.
				mUserManager.profileData.childs.set(mIndexInChildList, mChildDataForUpload);
				mUserManager.save();
				setProgressBarIndeterminateVisibility(false);
				finish();
				EditChildDataActivity.this.overridePendingTransition(R.anim.stay, R.anim.slide_out_left);
			}

			// On failure the progress indicator stops and the screen stays open.
			@Override
			public void onFailure(BaseResponce responce) {
				setProgressBarIndeterminateVisibility(false);
			}
		});
	}

	private void addChild(ChildData data) {
		AppService.addChild(getApplicationContext(), data, new ResponseHandler<AddChildResponseData>(AddChildResponseData.class) {
			@Override
			public void onSuccess(AddChildResponseData responce) {
				// The new child takes the id the server returns before it enters the local list.
				mChildDataForUpload.id = responce.childId;
				// A profile without a child list, which onCreate accepts, gets one with this first child.
				if (mUserManager.profileData.childs == null) {
					mUserManager.profileData.childs = new ArrayList<ChildData>();
				}
				mUserManager.profileData.childs.add(mChildDataForUpload);
				mUserManager.save();
				setProgressBarIndeterminateVisibility(false);
				finish();
			}

			@Override
			public void onFailure(BaseResponce responce) {
				setProgressBarIndeterminateVisibility(false);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.advanced_search, menu);

		MenuItem saveItem = menu.findItem(R.id.search_params_save);
		saveItem.getActionView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				String newName = mEdtChildName.getText().toString().trim();
				// The name is trimmed first, so " -Ann" becomes "-Ann" and is refused, as are
				// empty names and names starting with ".".
				if (TextUtils.isEmpty(newName) || newName.startsWith(".") || newName.startsWith("-")) {
					mEdtChildName.setError(getString(R.string.profile_data_incorrect_child_name));
				} else {
					saveData();
				}

			}
		});
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_pick_date:
			// Both setup paths create mDatePicker, so it exists by the time the button can be
			// tapped.
			mDatePicker.show();
			break;
		}

	}

	/**
	 * Prepare views for creating of new child.
	 */
	private void setNewChildView() {
		// Clears any earlier choice, then preselects the male button as the default.
		mRdgGenderGroup.clearCheck();
		mSwitch.setChecked(false);
		((RadioButton) findViewById(R.id.r_btn_male)).setChecked(true);
		// A new child starts on the date from UserProfileManager.getStartBitrthDate.
		Calendar calendar = UserProfileManager.getStartBitrthDate();
		mDatePicker = new DatePickerDialog(this, this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		Calendar nowCalendar = Calendar.getInstance();
		nowCalendar.set(Calendar.YEAR, nowCalendar.get(Calendar.YEAR) + 1);
		mDatePicker.getDatePicker().setMaxDate(nowCalendar.getTimeInMillis());
		onDateSet(null, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		Calendar calendar = Calendar.getInstance();
		// Only year, month and day are set, so the current time of day is kept; monthOfYear is
		// zero-based, as the picker and Calendar both use.
		calendar.set(year, monthOfYear, dayOfMonth);
		mSelectedDate = calendar.getTime();
		mBtnPickDate.setText(mDataPickerFormat.format(mSelectedDate));
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the name field's window token, which hides the keyboard for the whole window.
		imm.hideSoftInputFromWindow(mEdtChildName.getWindowToken(), 0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		((PNApplication) getApplication()).sendGA("Settings-Child screen");
	}

}
