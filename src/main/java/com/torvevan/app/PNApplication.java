package com.torvevan.app;

import android.app.Application;
import android.util.Log;

/**
 * Application class: loads the saved session token at start, tracks whether any screen is in the
 * foreground (ChatsManager notifies only when none is) and reports screen names.
 */
public class PNApplication extends Application {

	private static boolean sActivityVisible;

	@Override
	public void onCreate() {
		super.onCreate();
		AccountManager.loadToken(this);
	}

	public static boolean isActivityVisible() {
		return sActivityVisible;
	}

	public static void activityResumed() {
		sActivityVisible = true;
	}

	public static void activityPaused() {
		sActivityVisible = false;
	}

	/**
	 * Analytics is not rebuilt: the screen name goes to the log.
	 */
	public void sendGA(String screenName) {
		Log.i("Analytics", screenName);
	}
}
