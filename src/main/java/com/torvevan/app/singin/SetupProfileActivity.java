/*
 * Collects the user's name, last-name visibility, gender, birth date and birth-date visibility
 * during onboarding, uploads them, and then opens SetupChildActivity. The form is mirrored in
 * three places: into the OnBoardingManager singleton on pause and back out on start and resume,
 * into the instance-state bundle on save and restore, and into a ProfileData snapshot compared
 * with the static mCurrentData baseline. Pressing "next" checks the network, then validates, then
 * uploads only when the snapshot differs from the baseline; otherwise it moves straight on.
 * setDefaults builds mDatePicker and seeds mSelectedDate, so it must run before anything reads
 * them.
 */
package com.torvevan.app.singin;

import android.app.DatePickerDialog;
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.torvevan.app.ActionBarActivity;
import com.torvevan.app.PNApplication;
import com.torvevan.app.R;
import com.torvevan.app.UserProfileManager;
import com.torvevan.app.datamanager.OnBoardingManager;
import com.torvevan.app.service.AppService;
import com.torvevan.app.service.BaseResponce;
import com.torvevan.app.service.ProfileData;
import com.torvevan.app.service.ResponseHandler;
import com.torvevan.app.uicontrols.Button;
import com.torvevan.app.uicontrols.EditText;
import com.torvevan.app.uicontrols.ObservableScrollView;
import com.torvevan.app.uicontrols.ScrollViewListener;
import com.torvevan.app.uicontrols.Switch;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SetupProfileActivity extends ActionBarActivity implements DatePickerDialog.OnDateSetListener, View.OnClickListener,
        ScrollViewListener {
    /**
     * Display format for the date button; for example 5 March 1990 shows as "5 March 1990", with
     * the UK locale fixing English month names.
     */
    private SimpleDateFormat mDateFormat;
    private EditText mEdtFirstName;
    private EditText mEdtSecondName;
    private Switch mSwtVisibility;
    private Switch mSwtDobVisibility;
    private RadioGroup mRdgGender;
    private Button mBtnPickDate;
    private DatePickerDialog mDatePicker;
    /**
     * The chosen birth date, seeded by setDefaults so that the yyyyMMdd formatting in
     * getCurrentProfileData, saveData and onSaveInstanceState always has a value.
     */
    private Date mSelectedDate;
    /**
     * Static, so it outlives this instance and is shared by every instance. It holds the baseline
     * that isChanged compares against; it is reset in setDefaults and onCreate, replaced just
     * before each upload and put back when the upload fails.
     */
    private static ProfileData mCurrentData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        overridePendingTransition(R.anim.slide_in_left, R.anim.stay);
        // The progress feature has to be requested before the content view is set, so this
        // precedes setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_setup_profile);
        // The spinner stays hidden until an upload starts.
        setProgressBarIndeterminateVisibility(false);
        final ObservableScrollView scrollView = (ObservableScrollView) findViewById(R.id.setup_profile_scroll_view);
        scrollView.setScrollViewListener(this);
        mEdtFirstName = (EditText) findViewById(R.id.ed_txt_first_name);
        mEdtSecondName = (EditText) findViewById(R.id.ed_txt_last_name);
        setOnTextChangeListener(mEdtFirstName);
        setOnTextChangeListener(mEdtSecondName);
        mSwtVisibility = (Switch) findViewById(R.id.switch_profile_visibility);
        mSwtDobVisibility = (Switch) findViewById(R.id.switch_dob_profile_visibility);
        mRdgGender = (RadioGroup) findViewById(R.id.radio_group_gender);
        mDateFormat = new SimpleDateFormat("d MMMM yyyy", Locale.UK);
        mBtnPickDate = (Button) findViewById(R.id.btn_pick_date);
        mBtnPickDate.setOnClickListener(this);
        // Blanks the form, creates the date picker and sets the starting birth date before
        // anything reads them.
        setDefaults();
        // Replaces the empty ProfileData set in setDefaults with a snapshot of the defaulted form.
        // Because mCurrentData is static, every recreation of the activity resets the baseline
        // here.
        mCurrentData = getCurrentProfileData();
    }

    @Override
    public void onStart() {
        super.onStart();
        setTitle("Profile");
        loadData(OnBoardingManager.getInstance());
    }

    /**
     * Android calls onRestoreInstanceState between onStart and onResume, so this second load puts
     * the OnBoardingManager values over any values restored from the bundle.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((PNApplication) getApplication()).sendGA("OnBoard-Profile screen");
        loadData(OnBoardingManager.getInstance());
    }

    /**
     * Returns true only when both trimmed names are non-empty, neither starts with "." or "-", and
     * a gender is checked. For example " -Smith" trims to "-Smith" and is rejected. The last name
     * is checked first, so when both names fail, focus lands on the first name. The gender toast
     * appears only when both names pass.
     */
    private boolean validate() {
        boolean isValid = false;
        mEdtFirstName.setError(null);
        mEdtSecondName.setError(null);
        View focusView = null;
        final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEdtFirstName.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(mEdtSecondName.getWindowToken(), 0);
        String firstName;
        String lastName;
        boolean cancel = false;
        firstName = mEdtFirstName.getText().toString().trim();
        lastName = mEdtSecondName.getText().toString().trim();
        if (TextUtils.isEmpty(lastName) || lastName.startsWith(".") || lastName.startsWith("-")) {
            mEdtSecondName.setError(getString(R.string.profile_data_incorrect_last_name));
            focusView = mEdtSecondName;
            cancel = true;
        }
        if (TextUtils.isEmpty(firstName) || firstName.startsWith(".") || firstName.startsWith("-")) {
            mEdtFirstName.setError(getString(R.string.profile_data_incorrect_name));
            focusView = mEdtFirstName;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else if (mRdgGender.getCheckedRadioButtonId() == -1) {
            Toast.makeText(getApplicationContext(), "Choose your gender", Toast.LENGTH_SHORT).show();
        } else {
            isValid = true;
        }
        return isValid;
    }

    /**
     * mDatePicker exists from setDefaults onward, so the button can show it at any time after
     * onCreate.
     */
    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
        case R.id.btn_pick_date:
            mDatePicker.show();
            break;
        }
    }

    /**
     * Also called directly by setDefaults with a null picker, so dp must not be used here.
     */
    @Override
    public void onDateSet(final DatePicker dp, final int y, final int m, final int d) {
        // The Calendar starts at the current time and only the date is replaced, with m zero-based
        // as the picker supplies it. For example (1990, 2, 5) gives 5 March 1990.
        final Calendar c = Calendar.getInstance();
        c.set(y, m, d);
        mSelectedDate = c.getTime();
        mBtnPickDate.setText(mDateFormat.format(mSelectedDate));
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Every branch of the next action returns true. When offline or invalid it does nothing
        // further.
        boolean result = true;
        switch (item.getItemId()) {

        case R.id.action_next:
            if (ActionBarActivity.isNetworkAvailable(this)) {
                if (validate()) {
                    if (isChanged(mCurrentData,getCurrentProfileData())) {
                        // The spinner is hidden again by whichever upload callback runs.
                        setProgressBarIndeterminateVisibility(true);
                        uploadProfileData();
                    } else {
                        Intent intent = new Intent(this, SetupChildActivity.class);
                        startActivity(intent);
                    }
                }
            }
            break;

        default:
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Builds a fresh snapshot for comparison and upload. Both privacy flags are the inverse of
     * their switches, so a switched-on (visible) last name gives lastNamePrivate false. Gender is
     * the checked button's label: empty when none is checked and null for "Unknown". dob uses
     * yyyyMMdd, so 5 March 1990 becomes "19900305".
     */
    public ProfileData getCurrentProfileData() {
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.UK);

        final ProfileData data = new ProfileData();
        data.firstName = mEdtFirstName.getText().toString().trim();
        data.lastName = mEdtSecondName.getText().toString().trim();
        data.lastNamePrivate = !mSwtVisibility.isChecked();
        int rdId = mRdgGender.getCheckedRadioButtonId();

        String gender = "";
        if (rdId != -1) {
            RadioButton rdb = (RadioButton) mRdgGender.findViewById(rdId);
            gender = rdb.getText().toString();
        }
        if (gender.equals("Unknown")) {
            gender = null;
        }
        data.gender = gender;
        data.dob = dateFormat.format(mSelectedDate);
        data.dob_private = !mSwtDobVisibility.isChecked();
        return data;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.setup_account, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Stores the switch states as they are, not inverted as in getCurrentProfileData, and loadData
     * reads them back the same way, so the switches round-trip unchanged. genderId is a view id,
     * or -1 when no gender is checked.
     */
    private void saveData(final OnBoardingManager manager) {
        manager.name = mEdtFirstName.getText().toString().trim();
        manager.lastName = mEdtSecondName.getText().toString().trim();
        manager.lastNamePrivate = mSwtVisibility.isChecked();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.UK);
        manager.dob = dateFormat.format(mSelectedDate);
        manager.dobPrivate = mSwtDobVisibility.isChecked();
        manager.genderId = mRdgGender.getCheckedRadioButtonId();
    }

    /**
     * A null name or dob leaves that field as it is. The switches and gender are always
     * overwritten.
     */
    private void loadData(final OnBoardingManager manager) {
        if (manager.name != null) {
            mEdtFirstName.setText(manager.name);
        }
        if (manager.lastName != null) {
            mEdtSecondName.setText(manager.lastName);
        }
        mSwtVisibility.setChecked(manager.lastNamePrivate);
        if (manager.dob != null) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.UK);
            try {
                // If parsing fails, the previously selected date is kept.
                mSelectedDate = dateFormat.parse(manager.dob);
                showSelectedDate();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        mSwtDobVisibility.setChecked(manager.dobPrivate);
        // A genderId of -1 clears the selection.
        mRdgGender.check(manager.genderId);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("name", mEdtFirstName.getText().toString());
        outState.putString("lastname", mEdtSecondName.getText().toString());
        outState.putBoolean("lastnameSwitch", mSwtVisibility.isChecked());
        outState.putBoolean("dobSwitch", mSwtDobVisibility.isChecked());
        outState.putInt("rdgId", mRdgGender.getCheckedRadioButtonId());
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.UK);
        // Stored as yyyyMMdd so onRestoreInstanceState can parse it with the same pattern.
        outState.putString("date", dateFormat.format(mSelectedDate));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            mEdtFirstName.setText(savedInstanceState.getString("name"));
            mEdtSecondName.setText(savedInstanceState.getString("lastname"));
            mSwtVisibility.setChecked(savedInstanceState.getBoolean("lastnameSwitch"));
            mSwtDobVisibility.setChecked(savedInstanceState.getBoolean("dobSwitch"));
            mRdgGender.check(savedInstanceState.getInt("rdgId"));
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.UK);
            try {
                mSelectedDate = dateFormat.parse(savedInstanceState.getString("date"));
                showSelectedDate();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows a restored mSelectedDate on the button and in the picker.
     */
    private void showSelectedDate() {
        final Calendar c = Calendar.getInstance();
        c.setTime(mSelectedDate);
        // Moves the picker to the restored date so that reopening it starts there rather than at
        // the default.
        mDatePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        mBtnPickDate.setText(mDateFormat.format(mSelectedDate));
    }

    /**
     * Relies on ProfileData.equals. oldData is non-null because onCreate always sets mCurrentData.
     */
    private boolean isChanged(ProfileData oldData, ProfileData newData) {
        return !oldData.equals(newData);
    }

    @SuppressWarnings("unchecked")
    private void uploadProfileData() {
        // The baseline becomes the data being sent before the reply arrives. A failure restores
        // the previous one, so pressing "next" again uploads the form again.
        final ProfileData previousData = mCurrentData;
        mCurrentData = getCurrentProfileData();
        AppService.setProfileValue(this.getApplicationContext(), mCurrentData,
                new ResponseHandler<BaseResponce>(BaseResponce.class) {
                    @Override
                    public void onSuccess(BaseResponce responce) {
                        // On success the baseline keeps the uploaded data, so if this instance is
                        // reached again with an unchanged form, "next" skips the upload.
                        setProgressBarIndeterminateVisibility(false);
                        Intent intent = new Intent(getApplicationContext(), SetupChildActivity.class);
                        startActivity(intent);
                    }
                    @Override
                    public void onFailure(BaseResponce responce) {
                        mCurrentData = previousData;
                        setProgressBarIndeterminateVisibility(false);
                    }
                });
    }

    /**
     * Resets the baseline and every control. The picker opens at UserProfileManager's start date,
     * and dates after getMaxBitrthDateForParent cannot be picked.
     */
    private void setDefaults() {
        mCurrentData = new ProfileData();

        mEdtFirstName.setText("");
        mEdtSecondName.setText("");
        Calendar startDate = UserProfileManager.getStartBitrthDate();
        mDatePicker = new DatePickerDialog(this, this, startDate.get(Calendar.YEAR), startDate.get(Calendar.MONTH),
                startDate.get(Calendar.DAY_OF_MONTH));
        mDatePicker.getDatePicker().setMaxDate(UserProfileManager.getMaxBitrthDateForParent().getTimeInMillis());
        // Runs the date callback without a picker so that mSelectedDate and the button text start
        // at the same default the dialog shows.
        onDateSet(null, startDate.get(Calendar.YEAR), startDate.get(Calendar.MONTH), startDate.get(Calendar.DAY_OF_MONTH));

        mRdgGender.clearCheck();
        mSwtVisibility.setChecked(false);
        mSwtDobVisibility.setChecked(false);
    }

    /**
     * Saves the form into the singleton so that onStart and onResume can refill it after this
     * screen is left and shown again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveData(OnBoardingManager.getInstance());
    }

    /**
     * Scrolling dismisses any error shown on the name fields. Each clear is posted to the field's
     * queue, so it runs after this scroll callback returns.
     */
    @Override
    public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
        if (mEdtFirstName.getError() != null) {
            mEdtFirstName.post(new Runnable() {
                @Override
                public void run() {
                    mEdtFirstName.setError(null);
                }
            });
        }
        if (mEdtSecondName.getError() != null) {
            mEdtSecondName.post(new Runnable() {
                @Override
                public void run() {
                    mEdtSecondName.setError(null);
                }
            });
        }
    }

    /**
     * Any edit to the field clears its validation error straight away, so a stale message does not
     * stay on the field while the user types.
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
