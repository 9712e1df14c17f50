package com.torvevan.app;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.torvevan.app.uicontrols.TextView;

/**
 * Base of the app's screens: the action bar shows the title view of action_bar_title, whose lock
 * icon stays hidden until a screen shows it.
 */
public class ActionBarActivity extends Activity {

	private TextView mTitleView;
	private ImageView mLockIcon;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			View titleView = getLayoutInflater().inflate(R.layout.action_bar_title, null);
			mTitleView = (TextView) titleView.findViewById(R.id.title);
			mTitleView.setText(getTitle());
			mLockIcon = (ImageView) titleView.findViewById(R.id.lock_icon);
			mLockIcon.setVisibility(View.GONE);
			actionBar.setCustomView(titleView);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
		}
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		super.onTitleChanged(title, color);
		if (mTitleView != null) {
			mTitleView.setText(title);
		}
	}

	public ImageView getLockIconImageView() {
		return mLockIcon;
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = manager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}
}
