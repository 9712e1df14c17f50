/*
 * Lists the device's contacts that have an email address and lets the user send any of them an
 * email invitation. onCreate starts selectContactsFromDevice, which reads contacts on a worker
 * thread into mContactList. Then, on the UI thread, it builds the adapter, the letter track, the
 * quick-scroll bar and the click and search listeners. Tapping a row sets mSelectedEmail, either
 * directly or through selectEmailDialog, and createIntentAndStart opens a chooser for a send
 * intent to that address. Scrolling the list hides the soft keyboard.
 */
package com.torvevan.app.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.torvevan.app.ActionBarActivity;
import com.torvevan.app.PNApplication;
import com.torvevan.app.R;
import com.torvevan.app.data.ContactData;
import com.torvevan.app.uicontrols.EditText;
import com.torvevan.app.uicontrols.TextView;
import com.torvevan.quickscroll.QuickScroll;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.text.WordUtils;

public class SelectContactsActiivity extends ActionBarActivity implements
		OnItemClickListener, OnScrollListener {

	private ListView mLstContactsList;
	private SelectContactAdapter mAdapter;

	private RelativeLayout mRltListContainer;
	private TextView mTxtNoContacts;
	/**
	 * Filled only by the worker thread in selectContactsFromDevice, and handed to the adapter
	 * after that thread has finished adding rows.
	 */
	private ArrayList<ContactData> mContactList;
	private EditText mEdtSearchBox;
	private LinearLayout mLnrlayout;
	/**
	 * Recipient of the next invitation; set just before each createIntentAndStart call.
	 */
	private String mSelectedEmail;
	/**
	 * Addresses of the most recently tapped contact, read by selectEmailDialog to build its items.
	 */
	private List<String> mEmails;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is added, so this comes ahead of
		// setContentView and the progress spinner call.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.slide_in_left, R.anim.stay);
		setProgressBarIndeterminateVisibility(true);
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_select_contacts);
		mContactList = new ArrayList<>();
		mEmails = new ArrayList<String>();

		mLstContactsList = (ListView) findViewById(R.id.select_contact_list);
		mEdtSearchBox = (EditText) findViewById(R.id.search);
		mLstContactsList.setOnScrollListener(this);
		mRltListContainer = (RelativeLayout) findViewById(R.id.select_contact_list_container);
		mTxtNoContacts = (TextView) findViewById(R.id.select_contact_no_contacts);

		selectContactsFromDevice();
	}

	/**
	 * Builds a column of letters 40 dp wide, pinned to the right edge of the list container; at
	 * density 2.0 the width is 80 px. Each letter has weight 1, and the weight sum equals the
	 * letter count, so the letters share the height evenly. The layout is also kept in mLnrlayout
	 * so the caller can hide it.
	 */
	private ViewGroup createAlphabetTrack() {
		final float scale = getResources().getDisplayMetrics().density;
		mLnrlayout = new LinearLayout(this);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				(int) (40 * scale), LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		mLnrlayout.setLayoutParams(lp);
		mLnrlayout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams txt_lp = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		txt_lp.weight = 1;

		// Tall screens show every letter, smaller ones every second letter
		int iterate = 2;
		// With a step of 2 the loop emits A, C, E and so on up to Y. Then 'Y' plus 2 passes 'Z',
		// which gives 13 letters to match the weight sum of 13; a step of 1 gives all 26.
		if (getResources().getDisplayMetrics().heightPixels >= 1024) {
			iterate = 1;
			mLnrlayout.setWeightSum(26);
		} else {
			iterate = 2;
			mLnrlayout.setWeightSum(13);
		}
		char ch = 'A';
		while (ch <= 'Z') {
			TextView txt = new TextView(this);
			txt.setLayoutParams(txt_lp);
			txt.setGravity(Gravity.CENTER_HORIZONTAL);
			txt.setText(Character.toString(ch));
			ch += iterate;
			mLnrlayout.addView(txt);
		}
		return mLnrlayout;
	}

	/**
	 * Contact queries run off the UI thread; views are touched only inside the runOnUiThread
	 * block, after every contact has been read.
	 */
	private void selectContactsFromDevice() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Cursor phones = getContentResolver().query(
						ContactsContract.Contacts.CONTENT_URI, null, null, null,
						ContactsContract.Contacts.DISPLAY_NAME + " ASC");

				while (phones.moveToNext()) {
					String contactID = phones.getString(phones
							.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
					String name = phones
							.getString(phones
									.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));

					Cursor emailCur = getContentResolver()
							.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
									null,
									ContactsContract.CommonDataKinds.Email.CONTACT_ID
											+ " = " + contactID, null, null);
					String email = "";
					List<String> contactEmailsList = new ArrayList<>();
					while (emailCur.moveToNext()) {
						email = emailCur
								.getString(emailCur
										.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.DATA));
						contactEmailsList.add(email);
					}
					emailCur.close();

					// email holds the last row read, so a contact with no email rows, or whose
					// last row is empty, is skipped. Kept names get each word's first letter in
					// upper case and the rest in lower case.
					if (!email.equals("")) {
						mContactList.add(new ContactData(WordUtils
								.capitalizeFully(name), contactEmailsList));

					}
				}
				phones.close();
				// Posted after the cursor loop ends, so the adapter receives the finished list.
				SelectContactsActiivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setProgressBarIndeterminateVisibility(false);
						mAdapter = new SelectContactAdapter(
								getApplicationContext(),
								R.layout.select_contact_list_item, mContactList);
						mLstContactsList.setAdapter(mAdapter);

						// The letter track is added only now so its visibility can follow the
						// contact count. With zero contacts the empty message shows and the track
						// is hidden but still takes its space.
						mRltListContainer.addView(createAlphabetTrack());
						if (mAdapter.getCount() == 0) {
							mTxtNoContacts.setVisibility(View.VISIBLE);
							mLnrlayout.setVisibility(View.INVISIBLE);
						} else {
							mTxtNoContacts.setVisibility(View.GONE);
							mLnrlayout.setVisibility(View.VISIBLE);
						}

						QuickScroll fastTrack = (QuickScroll) findViewById(R.id.quickscroll);
						fastTrack.init(0, mLstContactsList, mAdapter, 0);
						fastTrack.setFixedSize(2);
						fastTrack
								.setPopupColor(
										getResources().getColor(
												R.color.txt_title_color),
										QuickScroll.BLUE_LIGHT_SEMITRANSPARENT,
										1,
										getResources().getColor(R.color.white),
										1);
						mLstContactsList
								.setOnItemClickListener(SelectContactsActiivity.this);
						// Attached only after mAdapter exists, because every text change filters
						// through it.
						searchBoxChangeListener();
					}
				});
			}
		}).start();
	}

	private void searchBoxChangeListener() {
		mEdtSearchBox.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Filters on the full text after each edit; the other two callbacks do nothing.
				mAdapter.getFilter().filter(s.toString());
			}
		});
	}

	private void createIntentAndStart() {

		final Intent emailIntent = new Intent(Intent.ACTION_SEND);

		// The message/rfc822 type limits the chooser to apps that handle email.
		emailIntent.setType("message/rfc822");

		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { mSelectedEmail });
		emailIntent.putExtra(Intent.EXTRA_SUBJECT,	getResources().getString(R.string.invite_message_Title));

		emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(getResources()
				.getString(R.string.invite_message_body)));

		emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// If no activity can take the intent, a short toast appears instead of the chooser.
		try {
			startActivity(Intent.createChooser(emailIntent, "Send mail..."));
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(SelectContactsActiivity.this,
					"There are no email clients installed.", Toast.LENGTH_SHORT)
					.show();
		}

	}

	/**
	 * Lists the tapped contact's addresses; picking one stores it and opens the chooser right
	 * away.
	 */
	private AlertDialog selectEmailDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Please select your email");
		final CharSequence[] items = mEmails.toArray(new CharSequence[mEmails
				.size()]);

		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int index) {
				mSelectedEmail = (String) items[index];

				createIntentAndStart();
			}
		});
		return builder.create();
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
	public void onItemClick(AdapterView<?> parent, final View view, int position,
			long id) {
		mEmails  = mAdapter.getItem(position).getListOfEmails();
			// A contact with several addresses gets a picker dialog; otherwise its single address
			// goes straight to the chooser.
			if (mEmails.size() > 1) {
					selectEmailDialog().show();
				} else {
					mSelectedEmail = mEmails.get(0);
					createIntentAndStart();
				}
		}
	
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mEdtSearchBox.getWindowToken(), 0);
	} 

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Any change of scroll state, including the start of a drag, hides the keyboard opened by
		// the search box.
		hideKeyboard();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	@Override
	protected void onResume() {
		super.onResume();
		((PNApplication) getApplication()).sendGA("Contacts screen");
	}
}
