/*
 * Screen for editing the search radius and the child-age filters. onCreate wires the views, then
 * getSettings fills them from UserProfileManager's cached settings and, when online, fills them
 * again from the server's reply. The seek bar picks one of five fixed mile values and keeps
 * currentDiatance in step with it. Saving copies the widgets into mSearchSettingsData and sends it
 * to the server; only on success does the screen close and write the settings to the local cache.
 * A dialog describes extra criteria and offers a feedback mail.
 */
package com.torvevan.app.advancedsearch;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.SeekBar;

import com.torvevan.app.ActionBarActivity;
import com.torvevan.app.PNApplication;
import com.torvevan.app.ProfilesManager;
import com.torvevan.app.R;
import com.torvevan.app.UserProfileManager;
import com.torvevan.app.service.AppService;
import com.torvevan.app.service.BaseAuthenticatedRequestData;
import com.torvevan.app.service.BaseResponce;
import com.torvevan.app.service.GetSearchSettingsData;
import com.torvevan.app.service.ResponseHandler;
import com.torvevan.app.service.SearchSettingsData;
import com.torvevan.app.uicontrols.Button;
import com.torvevan.app.uicontrols.TextView;

/**
 * 
 * Advanced Search Criteria activity
 */
public class AdvancedSearchActivity extends ActionBarActivity implements View.OnClickListener {
	
	/**
	 * Checkboxes map to SearchSettingsData flags by age range: mCheckBox1_2 is child_12_24,
	 * mCheckBox2_5 is child_24_60, mCheckBox5_9 is child_60_108, and mCheckBox10 is child_older.
	 */
	private CheckBox mCheckBoxDue;
	private CheckBox mCheckBox0_6;
	private CheckBox mCheckBox6_12;
	private CheckBox mCheckBox1_2;
	private CheckBox mCheckBox2_5;
	private CheckBox mCheckBox5_9;
	private CheckBox mCheckBox10;

	private TextView mMaxTextView;
	private UserProfileManager mManager;
	private SeekBar mDistanceBar;
	/**
	 * Miles chosen on the seek bar; updateSearchSettings reads it when saving.
	 */
	private Double currentDiatance;
	private SearchSettingsData mSearchSettingsData;
	/**
	 * Seek bar positions 0 to 4 index this array, so setMax(4) must stay equal to its length minus
	 * one.
	 */
	private final double[] distanceValues = { 0, 2, 5, 10, 25 };
	private Dialog mDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		overridePendingTransition(R.anim.slide_in_left, R.anim.stay);
		setContentView(R.layout.activity_advanced_search);
		
		mManager = UserProfileManager.getInstance(this);
		
		// The seek bar and checkboxes must be found before getSettings, because
		// initializeSearchSettings writes into them.
		initializeSeekBar();
		initializeChildCheckBoxes();
		initializeDialog();
		getSettings();
		
	}
	
	private void initializeDialog() {
		
		mDialog = new Dialog(AdvancedSearchActivity.this);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mDialog.setContentView(R.layout.custom_alert_dialog);
		
		TextView title = (TextView) mDialog.findViewById(R.id.custom_dialog_title);
		title.setText(R.string.txt_additional_criteria);
		
		TextView dialogText = (TextView) mDialog.findViewById(R.id.custom_dialog_text);
		dialogText.setText(R.string.str_advansed_search_criteria_text);
		
		// This button lives in the activity layout, not the dialog, so it is looked up on the
		// activity.
		Button additionalCriteria = (Button) findViewById(R.id.additional_criteria);
		additionalCriteria.setOnClickListener(this);
		
		Button btnAlertOk = (Button) mDialog.findViewById(R.id.custom_alert_positive_btn);
		btnAlertOk.setOnClickListener(this);
		
		Button btnAlertSendFeedback = (Button) mDialog.findViewById(R.id.custom_alert_negative_btn);
		btnAlertSendFeedback.setOnClickListener(this);
		
	}

	private void initializeChildCheckBoxes() {
		mCheckBoxDue = (CheckBox) findViewById(R.id.rd_due);
		mCheckBox0_6 = (CheckBox) findViewById(R.id.rd_months_0_6);
		mCheckBox6_12 = (CheckBox) findViewById(R.id.rd_months_6_12);
		mCheckBox1_2 = (CheckBox) findViewById(R.id.rd_years_1_2);
		mCheckBox2_5 = (CheckBox) findViewById(R.id.rd_years_2_5);
		mCheckBox5_9 = (CheckBox) findViewById(R.id.rd_years_5_9);
		mCheckBox10 = (CheckBox) findViewById(R.id.rd_years_10);
	}

	private void initializeSeekBar() {
		mMaxTextView = (TextView) findViewById(R.id.max_distance);
		mDistanceBar = (SeekBar) findViewById(R.id.distance_seek_bar);
		mDistanceBar.incrementProgressBy(1);
		mDistanceBar.setMax(4);
		mDistanceBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

				// Progress 3, for example, gives 10 and shows "10 mi".
				currentDiatance = distanceValues[progress];
				mMaxTextView.setText(String.valueOf(Math.round(currentDiatance)) + " mi");

			}
		});
	}
	
	/**
	 * Saves the same way the menu action does.
	 */
	public void clickEvent(View v) {
		setSearchSettings();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.advanced_search, menu);
		
		MenuItem item = menu.findItem(R.id.search_params_save);
		
		// The save item shows an action view, so its taps arrive here rather than in
		// onOptionsItemSelected.
		item.getActionView().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setSearchSettings();
			}
		});
		
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.stay, R.anim.slide_out_left);
	}

	/**
	 * Home closes the screen with the slide-out animation; unhandled items return the superclass
	 * result.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean returnValue = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finishWithAnim();
			break;
		case R.id.search_params_save:
			setSearchSettings();
			break;
		default:
			returnValue = super.onOptionsItemSelected(item);
		}

		return returnValue;
	}
	
	private void finishWithAnim() {
		
		finish();
		overridePendingTransition(R.anim.stay, R.anim.slide_out_left);
		
	}
	
	/**
	 * Shows the cached search settings, then replaces them with the server's when online.
	 */
	private void getSettings() {
		
		// Cached values are shown first so the screen is filled at once; a server reply later
		// replaces mSearchSettingsData as a whole.
		mSearchSettingsData = mManager.loadSearchSettings();
		initializeSearchSettings();
		
		if (isNetworkAvailable(this)) {
			AppService.getSearchSettings(this, new BaseAuthenticatedRequestData(), new ResponseHandler<GetSearchSettingsData>(GetSearchSettingsData.class) {
	
				@Override
				public void onSuccess(GetSearchSettingsData responce) {
					
					mSearchSettingsData = responce.settings;
					initializeSearchSettings();
					
				}
	
				@Override
				public void onFailure(BaseResponce responce) {
					
				}
	
			});
		}
		
	}
	
	private void initializeSearchSettings() {
		
		// Stored meters are rounded to whole miles. Any value other than 0, 2, 5 or 10, such as 25
		// or 7, lands on the last position, 25 mi.
		int distance = (int) Math.round(ProfilesManager.getMilesFromMeters(mSearchSettingsData.distanceFromMe));
		
		switch (distance) {
			case 0:
				mDistanceBar.setProgress(0);
				break;
			case 2:
				mDistanceBar.setProgress(1);
				break;
			case 5:
				mDistanceBar.setProgress(2);
				break;
			case 10:
				mDistanceBar.setProgress(3);
				break;

			default: mDistanceBar.setProgress(4);
		}
		
		// The distance and its label are set explicitly because setProgress does not call
		// onProgressChanged when the progress is already at that value.
		currentDiatance = distanceValues[mDistanceBar.getProgress()];
		mMaxTextView.setText(String.valueOf(Math.round(currentDiatance)) + " mi");
		
		mCheckBoxDue.setChecked(mSearchSettingsData.child_due);
		mCheckBox0_6.setChecked(mSearchSettingsData.child_0_6);
		mCheckBox6_12.setChecked(mSearchSettingsData.child_6_12);
		mCheckBox1_2.setChecked(mSearchSettingsData.child_12_24);
		mCheckBox2_5.setChecked(mSearchSettingsData.child_24_60);
		mCheckBox5_9.setChecked(mSearchSettingsData.child_60_108);
		mCheckBox10.setChecked(mSearchSettingsData.child_older);
		
	}
	
	private void setSearchSettings() {
		
		// Without network nothing happens and the screen stays open.
		if (isNetworkAvailable(this)) {
			
			// Runs first so the request carries the current widget states.
			updateSearchSettings();
			
			AppService.setSearchSettings(this, mSearchSettingsData, new ResponseHandler<GetSearchSettingsData>(GetSearchSettingsData.class) {

				@Override
				public void onSuccess(GetSearchSettingsData responce) {
					
					finishWithAnim();
					// The local cache is written only after the server accepts; on failure nothing
					// is saved locally.
					UserProfileManager.getInstance(getApplicationContext()).saveSearchSettings(mSearchSettingsData);
					
				}

				@Override
				public void onFailure(BaseResponce responce) {
					
				}

			});
		}
		
	}
	
	private void updateSearchSettings() {
		
		// Seek bar miles go back to meters for the request; saveSearchSettings later rounds them
		// to whole miles again.
		mSearchSettingsData.distanceFromMe = ProfilesManager.getMetersFromMiles(currentDiatance);
		
		mSearchSettingsData.child_due = mCheckBoxDue.isChecked();
		mSearchSettingsData.child_0_6 = mCheckBox0_6.isChecked();
		mSearchSettingsData.child_6_12 = mCheckBox6_12.isChecked();
		mSearchSettingsData.child_12_24 = mCheckBox1_2.isChecked();
		mSearchSettingsData.child_24_60 = mCheckBox2_5.isChecked();
		mSearchSettingsData.child_60_108 = mCheckBox5_9.isChecked();
		mSearchSettingsData.child_older = mCheckBox10.isChecked();
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.additional_criteria:
			mDialog.show();
			break;
		case R.id.custom_alert_positive_btn:
			mDialog.dismiss();
			break;
		case R.id.search_params_save:
			setSearchSettings();
		case R.id.custom_alert_negative_btn:
			// Opens a feedback mail with the search feedback subject, then closes the dialog.
			mManager.sendFeedback(this, getResources().getString(R.string.feedback_search));
			mDialog.dismiss();
			break;
		default:
			break;
		}
		
	}
	
	@Override
	protected void onResume() {
		// Each time the screen resumes, its name is passed to the application's sendGA.
		super.onResume();
		
		((PNApplication) getApplication()).sendGA("Advanced search screen");
	}

}
