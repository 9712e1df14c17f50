/*
 * Collects the home postcode and its visibility as the last onboarding step, sends them with
 * AppService.setProfileValue and, on success, opens MainActivity in a cleared task. The form
 * mirrors the shared OnBoardingManager instance. loadData refills it in onCreate, onStart and
 * onResume, and saveData writes it back on pause, on back and on the home item. The Next item runs
 * validate and then upload.
 */
package com.torvevan.app.singin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import com.torvevan.app.ActionBarActivity;
import com.torvevan.app.PNApplication;
import com.torvevan.app.R;
import com.torvevan.app.datamanager.OnBoardingManager;
import com.torvevan.app.main.MainActivity;
import com.torvevan.app.service.AppService;
import com.torvevan.app.service.BaseResponce;
import com.torvevan.app.service.ProfileData;
import com.torvevan.app.service.ResponseHandler;
import com.torvevan.app.uicontrols.EditText;
import com.torvevan.app.uicontrols.Switch;

public class SetupLocationActivity extends ActionBarActivity {
    private EditText mEdTxtPostCode;
    private Switch mSwtVisibility;
	private OnBoardingManager mManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content view is set; the spinner is then
        // hidden until upload starts.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        overridePendingTransition(R.anim.slide_in_left, R.anim.stay);
        super.onCreate(savedInstanceState);

        this.getActionBar().setHomeButtonEnabled(true);
	    this.getActionBar().setDisplayHomeAsUpEnabled(true);
        setProgressBarIndeterminateVisibility(false);
        setContentView(R.layout.fragment_setup_location);
        
        mManager = OnBoardingManager.getInstance();
        
        mEdTxtPostCode = (EditText) findViewById(R.id.ed_txt_postcode);		
		// The flag needs the text class with it, or the field takes no typed text.
		mEdTxtPostCode.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        mEdTxtPostCode.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(mEdTxtPostCode != null)
					mEdTxtPostCode.setError(null);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
        mSwtVisibility = (Switch) findViewById(R.id.switch_profile_visibility);
        mSwtVisibility.isClickable();

        // Repeated in onStart and onResume, so the manager's values replace anything typed since
        // the last saveData.
        loadData(mManager);
    }

    @Override
    public void onStart() {
    	super.onStart();

            this.setTitle("Location");
            loadData(mManager);
    }
    
    @Override
	protected void onResume() {
		super.onResume();
		 ((PNApplication) getApplication()).sendGA("OnBoard-Location screen");

		 this.setTitle("Location");
         loadData(mManager);

	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch(item.getItemId()) {
		case android.R.id.home:
			overridePendingTransition(R.anim.stay, R.anim.slide_out_left);
			saveData(mManager);
			break;
		default:
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

    private void saveData(OnBoardingManager manager) {
        manager.postcode = mEdTxtPostCode.getText().toString().trim();
        // Stores the switch state as is; upload and getPostcodePrivate use its inverse.
        manager.postcodePrivate = mSwtVisibility.isChecked();
    }

	@Override
	protected void onPause() {
		super.onPause();
		saveData(mManager);
	}
    
    private void loadData(OnBoardingManager manager) {
        // A missing postcode clears the field instead of leaving earlier text.
        if(manager.postcode != null) {
            mEdTxtPostCode.setText(manager.postcode);
        }
        else {
            mEdTxtPostCode.setText("");
        }
        mSwtVisibility.setChecked(manager.postcodePrivate);
    }
    
    /**
     * Returns null only for a zero-length field; text of only spaces is returned as is, untrimmed.
     */
    public String getPostcode() {
        String postcode = mEdTxtPostCode.getText().toString();
        if(postcode.length() <= 0) {
            postcode = null;
        }
        return postcode;
    }
    
    /**
     * The switch shows the postcode on the profile, so private is its inverse. The same inversion
     * feeds homePrivate in upload.
     */
    public boolean getPostcodePrivate() {
        return !mSwtVisibility.isChecked();
    }
    
    public void upload() {
    	if(ActionBarActivity.isNetworkAvailable(this)){
	        String postcode = mEdTxtPostCode.getText().toString().trim();
	        // Sends the trimmed text that validate checks. With no network, nothing happens and no
	        // message is shown.
	        if(postcode.length() > 0) {
	        	setProgressBarIndeterminateVisibility(true);
	           
	        	ProfileData data = new ProfileData();
	            data.homePrivate = !mSwtVisibility.isChecked();
	            data.homePostcode = postcode;
	            
	            AppService.setProfileValue(this, data, new ResponseHandler<BaseResponce>(BaseResponce.class) {
	            	
	            	@Override
	            	public void onSuccess(BaseResponce responce) {
	                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
	                    // Clearing the task removes the onboarding screens, so back from
	                    // MainActivity does not return to them.
	                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	                    startActivity(intent);
	                    setProgressBarIndeterminateVisibility(false);
	            	}
	            	
	            	@Override
	            	public void onFailure(BaseResponce responce) {
	            		setProgressBarIndeterminateVisibility(false);
	            	}
	            });
	            
	        }
    	}
    }
    
    /**
     * Hides the keyboard, then rejects a trimmed postcode that is empty or starts with '.' or '-'
     * by setting an error on the field; unlike the child screen, it does not request focus.
     */
    public boolean validate() {
    	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mEdTxtPostCode.getWindowToken(), 0);
		
		String location = mEdTxtPostCode.getText().toString().trim();
		
		if(TextUtils.isEmpty(location) || location.startsWith(".") || location.startsWith("-")) {
			mEdTxtPostCode.setError(getString(R.string.profile_data_incorrect_location));
			return false;
		}
		return true;
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.setup_account, menu);
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
	public void onBackPressed() {
		super.onBackPressed();
		// onPause saves the same values again as the activity finishes.
		saveData(mManager);
        overridePendingTransition(R.anim.stay, R.anim.slide_out_left);
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
        	finish();
			overridePendingTransition(R.anim.stay, R.anim.slide_out_left);
			return true;
		case R.id.action_next:
			// upload returns at once and the response arrives later, so this item always reaches
			// the superclass result below.
			if (validate()) {
				upload();
	    		}
			// falls through to the default handling

		default:
			return super.onOptionsItemSelected(item);
		}
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
		// Keys match onSaveInstanceState; onResume's loadData then writes the manager's values
		// over these.
		mEdTxtPostCode.setText(savedInstanceState.getString("postcode"));
		mSwtVisibility.setChecked(savedInstanceState.getBoolean("private"));
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	outState.putString("postcode", mEdTxtPostCode.getText().toString());
    	outState.putBoolean("private", mSwtVisibility.isChecked());
	}
}
