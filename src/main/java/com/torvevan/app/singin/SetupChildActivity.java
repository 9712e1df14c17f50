/*
 * Collects the youngest child's name, visibility, gender and birth date during onboarding, then
 * adds or updates the child through AppService and opens SetupLocationActivity. onCreate builds
 * the widgets and fills defaults. onStart and onResume pull earlier entries back from the
 * OnBoardingManager instance and copy the form into mCurrentData. onPause writes the form back to
 * the manager, so entries survive moving between screens. The Next item validates the form,
 * refreshes mCurrentData and chooses add or update from mIsChildAdded, which a successful add
 * records in the manager.
 */
package com.torvevan.app.singin;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;

import com.torvevan.app.ActionBarActivity;
import com.torvevan.app.PNApplication;
import com.torvevan.app.R;
import com.torvevan.app.UserProfileManager;
import com.torvevan.app.datamanager.OnBoardingManager;
import com.torvevan.app.service.AddChildResponseData;
import com.torvevan.app.service.AppService;
import com.torvevan.app.service.BaseResponce;
import com.torvevan.app.service.ChildData;
import com.torvevan.app.service.ResponseHandler;
import com.torvevan.app.uicontrols.Button;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.http.util.TextUtils;

public class SetupChildActivity extends ActionBarActivity implements View.OnClickListener, DatePickerDialog.OnDateSetListener {
    private EditText mEdTxtChildName;
    private Switch mSwtVisibility;
    private RadioGroup mRdGrpGender;
    /**
     * Static, so it is shared by every instance of this activity; setDefaults replaces it on each
     * onCreate, and the gender listener and setData fill it in place.
     */
    private static ChildData mCurrentData;
    private DatePickerDialog mDatePicker;
    private Date mSelectedDob;
    /**
     * Also static; it chooses between add and update on Next, and loadData resets it from the
     * manager's IsChildAdded each time the form is refilled.
     */
    private static boolean mIsChildAdded=false;
	private OnBoardingManager mManager;
	
	/**
	 * Server id of the added child, copied from the manager in loadData and sent as the id with
	 * updates.
	 */
	private int childId;
	private Button mBtnPickDate;
	private MenuItem mMenuItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        overridePendingTransition(R.anim.slide_in_left, R.anim.stay);
        // Android requires window features before the content view is set; the spinner then stays
        // hidden until a request starts.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        this.setProgressBarIndeterminateVisibility(false);
        this.getActionBar().setHomeButtonEnabled(true);
	    this.getActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.fragment_setup_child);

        mBtnPickDate = (Button)findViewById(R.id.btn_pick_date);
        mBtnPickDate.setVisibility(View.VISIBLE);
        mBtnPickDate.setOnClickListener(this);
        
        mEdTxtChildName = (EditText) findViewById(R.id.ed_txt_childs_name);
        // Clears any error that validate put on the field as soon as the name is edited.
        mEdTxtChildName.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(mEdTxtChildName != null)
					mEdTxtChildName.setError(null);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
        
        mSwtVisibility = (Switch) findViewById(R.id.switch_profile_visibility);
        mSwtVisibility.setChecked(false);
        
        mRdGrpGender = (RadioGroup) findViewById(R.id.radio_group_gender);
        
        // Runs after the lookups because it writes to these views and, through onDateSet, to
        // mBtnPickDate; it also creates mCurrentData before the listener below can write to it.
        setDefaults();
        
        // Keeps mCurrentData.gender equal to the checked button's label; setData leaves gender
        // alone, so this listener is how a radio choice reaches mCurrentData.
        mRdGrpGender.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				RadioButton button =  (RadioButton)mRdGrpGender.findViewById(checkedId);
				String gender = button.getText().toString();
				mCurrentData.gender=gender;
			}
		});
    }

	@Override
	protected void onStart() {
		super.onStart();

		this.setTitle("Youngest Child");
		
		mManager = OnBoardingManager.getInstance();
		
		// loadData overwrites the form from the manager, then setData copies the form into
		// mCurrentData so both agree before Next is tapped.
		loadData(mManager);
		setData(mCurrentData);
		
	}

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear,
            int dayOfMonth) {
        // monthOfYear is zero-based like Calendar.MONTH, so 0 shows as January; the time of day
        // stays at the current time. The result becomes mSelectedDob, which the other methods
        // format as yyyyMMdd.
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, monthOfYear, dayOfMonth);
        SimpleDateFormat dateFormat = new SimpleDateFormat("d MMMM yyyy", Locale.UK);
        mSelectedDob = calendar.getTime(); 
        mBtnPickDate.setText(dateFormat.format(mSelectedDob));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_pick_date:
            // mDatePicker is created in setDefaults during onCreate and only replaced later by
            // loadData or onRestoreInstanceState, so it exists whenever the button can be clicked.
            mDatePicker.show();
            break;
        default:
            break;
        }

    }

    /**
     * Builds a fresh ChildData from the form only for comparison with mCurrentData in
     * onOptionsItemSelected; the gender text is taken from the checked button's label.
     */
    public ChildData getUploadData() {
        ChildData childData = new ChildData();
        String name = mEdTxtChildName.getText().toString().trim();
        boolean status = mSwtVisibility.isChecked();
        RadioButton button = (RadioButton)mRdGrpGender.findViewById(mRdGrpGender.getCheckedRadioButtonId());
        String gender = button.getText().toString();
        String date = "";
        if(mSelectedDob != null) {
        	SimpleDateFormat dformat = new SimpleDateFormat("yyyyMMdd", Locale.UK);
        	date = dformat.format(mSelectedDob);
        }
        
    	// The date is empty only when mSelectedDob is null, and then dob is left unset on the new
    	// object.
    	if(!date.equals("")) {
    		childData.dob = date;
    	}
    	
        childData.gender = gender;
        childData.isPublic = status;
        childData.name = name;
        
        return childData;
    }
    
    /**
     * Copies name, visibility and the date as eight yyyyMMdd digits into data, leaving gender to
     * the radio listener. It needs mSelectedDob, which setDefaults has set before onStart calls
     * this.
     */
    private void setData(ChildData data) {
    	String childName=mEdTxtChildName.getText().toString().trim();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.UK);
        String birthday = dateFormat.format(mSelectedDob);
        
    	data.name = childName;
        data.isPublic = mSwtVisibility.isChecked();
        data.dob=birthday;
    }
    
    /**
     * Returns true when all four fields match. Gender is compared by reference, not with equals.
     */
    private boolean isUnchanged(ChildData currentData, ChildData uploadData) {
        if(currentData.name.equals(uploadData.name) && 
        		currentData.dob.equals(uploadData.dob) && 
        		currentData.isPublic == uploadData.isPublic && 
        		currentData.gender == uploadData.gender ) {
        	return true;
        }
        return false;
    }
    
    private boolean validate() {
    	InputMethodManager imm = (InputMethodManager)getSystemService(
			      Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mEdTxtChildName.getWindowToken(), 0);
		
		String childName = mEdTxtChildName.getText().toString().trim();
		
		// Works on the trimmed text: " Sam " passes, while "", " -Sam" and ".Sam" all fail, show
		// the error and move focus to the field.
		if(TextUtils.isEmpty(childName) || childName.startsWith(".") || childName.startsWith("-")) {
			mEdTxtChildName.setError(getString(R.string.profile_data_incorrect_child_name));
			mEdTxtChildName.requestFocus();	
			return false;
		}
		
    	return true;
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
			break;
		case R.id.action_next:
			if (validate()) {
	    		// When the form differs, mCurrentData is refreshed from it; either way a request
	    		// follows, so a tap with no edits still repeats the add or update.
	    		if(!isUnchanged(mCurrentData, getUploadData())){
	    			setData(mCurrentData);
	    		}
	        	// False until an add succeeds, so the first Next adds the child and later ones
	        	// update it by childId.
	        	if(!mIsChildAdded) {
	        		uploadChild(mCurrentData);
	        	}
	        	else {
	        		updateChild(mCurrentData);
	        	}
	    		}
			break;

		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.setup_account, menu);
		mMenuItem = menu.findItem(R.id.action_next);
		return super.onCreateOptionsMenu(menu);
	}
	
    //-----------------------------------------------------------------------//
 	// DATA MANIPULATION
 	//-----------------------------------------------------------------------//
     
     private void uploadChild(ChildData childData) {
         if(ActionBarActivity.isNetworkAvailable(this)) {
             // Next stays disabled until the response arrives, so a second tap cannot send another
             // request; with no network nothing is sent and no message is shown.
             mMenuItem.setEnabled(false);
             setProgressBarIndeterminateVisibility(true);
             AppService.addChild(getApplicationContext(), childData, new ResponseHandler<AddChildResponseData>(AddChildResponseData.class) {
                 @Override
                 public void onSuccess(AddChildResponseData responce) {
                     // Storing the flag and id in the manager lets loadData restore them on return
                     // from the location screen, so the next Next updates instead of adding again.
                     SetupChildActivity.mIsChildAdded= true;
    		    	mManager.IsChildAdded=mIsChildAdded;
    		    	childId=responce.childId;
    		    	mManager.childID=childId;
                     SetupChildActivity.this.setProgressBarIndeterminateVisibility(false);
                     Intent intent = new Intent(getApplicationContext(), SetupLocationActivity.class);
                     startActivity(intent);
                     mMenuItem.setEnabled(true);
                 }

                 @Override
                 public void onFailure(BaseResponce responce) {
                     SetupChildActivity.this.setProgressBarIndeterminateVisibility(false);
                     mMenuItem.setEnabled(true);
                 }
                 
             });
         }
     }
     
     private void updateChild(ChildData childData) {
         if(ActionBarActivity.isNetworkAvailable(this)) {
             mMenuItem.setEnabled(false);
             setProgressBarIndeterminateVisibility(true);
             // Set before the response arrives. onFailure keeps what the manager recorded of the
             // add, so the next Next tap updates the same child again.
             mIsChildAdded = true;
             childData.id = childId;
             AppService.updateChild(getApplicationContext(), childData, new ResponseHandler<BaseResponce>(BaseResponce.class) {
    		     
                 @Override
                 public void onSuccess(BaseResponce responce) {
                     SetupChildActivity.this.setProgressBarIndeterminateVisibility(false);
                     Intent intent = new Intent(getApplicationContext(), SetupLocationActivity.class);
                     startActivity(intent);
                     mMenuItem.setEnabled(true);
                 }
                 
                 @Override
                 public void onFailure(BaseResponce responce) {
                     mIsChildAdded = mManager.IsChildAdded;
                     SetupChildActivity.this.setProgressBarIndeterminateVisibility(false);
                     mMenuItem.setEnabled(true);
                 }
             });
         }
     }
    
    /**
     * Gender is kept as the checked button's view id, not its text, and loadData checks that id
     * again; the switch state is stored unchanged as childIsPrivate.
     */
    private void saveData(OnBoardingManager manager) {
    	manager.childName=mEdTxtChildName.getText().toString().trim();
		manager.childIsPrivate=mSwtVisibility.isChecked();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.UK);
		manager.childDob=dateFormat.format(mSelectedDob);
		manager.childGenderId=mRdGrpGender.getCheckedRadioButtonId();
    }
    
    private void loadData(OnBoardingManager manager) {
    	mIsChildAdded=manager.IsChildAdded;
    	// Reads the id through mManager; both callers pass OnBoardingManager.getInstance(), which
    	// onStart also stores in mManager.
    	childId=mManager.childID;
    	if(manager.childName!=null)
		mEdTxtChildName.setText(manager.childName);
		mSwtVisibility.setChecked(manager.childIsPrivate);
		
		// With no saved date, the dialog and date from setDefaults stay. A saved date rebuilds the
		// dialog at that day, replays onDateSet to set mSelectedDob and the button text, and
		// reapplies the max date, which a new dialog would lack.
		if(manager.childDob!=null)
		{
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.UK);
	        try {
				mSelectedDob = dateFormat.parse(manager.childDob);
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(mSelectedDob);
				mDatePicker = new DatePickerDialog(this, this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
				onDateSet(null, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
				setMaxChildBirthDate();
			} catch (ParseException e) {
				// An unparsable stored string leaves the previous mSelectedDob and dialog in
				// place.
				e.printStackTrace();
			}
		
		}
		// When this changes the selection, the gender listener fires and updates
		// mCurrentData.gender.
		mRdGrpGender.check(manager.childGenderId);
    }
    
    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Android calls this after onStart and before onResume, whose loadData then reapplies the
		// manager's values over these.
		mEdTxtChildName.setText(savedInstanceState.getString("child_name"));
		mSwtVisibility.setChecked(savedInstanceState.getBoolean("child_private"));
		mRdGrpGender.check(savedInstanceState.getInt("genderId"));
		
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.UK);
        try {
			// Parses the same yyyyMMdd text that onSaveInstanceState writes under child_date.
			mSelectedDob = dateFormat.parse(savedInstanceState.getString("child_date"));
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(mSelectedDob);
			mDatePicker = new DatePickerDialog(this, this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
			onDateSet(null, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
			setMaxChildBirthDate();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("child_name",mEdTxtChildName.getText().toString() );
		outState.putBoolean("child_private",mSwtVisibility.isChecked() );
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.UK);
		// Stored as yyyyMMdd so onRestoreInstanceState can parse it back.
		outState.putString("child_date",dateFormat.format(mSelectedDob) );
		outState.putInt("genderId", mRdGrpGender.getCheckedRadioButtonId());
	}
	
//---------------------------------------------------------------------------------//
// DATA LOGIC
//---------------------------------------------------------------------------
    
    private void setDefaults() {
    	mEdTxtChildName.setText("");
        mSwtVisibility.setSelected(false);
        mRdGrpGender.check(0);
    	// The dialog opens at UserProfileManager's start birth date, and onDateSet puts that date
    	// in mSelectedDob and on the button, so a date exists before the user picks one.
    	Calendar calendar = UserProfileManager.getStartBitrthDate();
        mDatePicker = new DatePickerDialog(this, this, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // Must follow the dialog's creation, since it sets the limit on that dialog's picker.
        setMaxChildBirthDate();
        onDateSet(null, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        // A new ChildData replaces any earlier one, with gender starting at Boy until a radio
        // button is checked.
        mCurrentData = new ChildData();
        mCurrentData.gender = "Boy";
        
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hands the form to the manager so the next loadData, here or after returning, finds it.
        saveData(OnBoardingManager.getInstance());
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((PNApplication) getApplication()).sendGA("OnBoard-Child screen");
        
        loadData(OnBoardingManager.getInstance());
        // Resyncs mCurrentData after loadData has refilled the form.
        setData(mCurrentData);
    }
    
    private void setMaxChildBirthDate() {
        Calendar currentDate = Calendar.getInstance();
        // The limit is one year past now, including the time of day: opened on a given day in year
        // Y, the picker allows dates up to that day in year Y+1.
        currentDate.set(Calendar.YEAR, currentDate.get(Calendar.YEAR) + 1);
        mDatePicker.getDatePicker().setMaxDate(currentDate.getTimeInMillis());
    }
}
