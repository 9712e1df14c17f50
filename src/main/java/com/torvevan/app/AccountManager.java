package com.torvevan.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the session token in SharedPreferences and in a static field, because
 * BaseAuthenticatedRequestData reads it with no Context.
 */
public class AccountManager {

	private static final String PREFERENCES = "ACCOUNT";
	private static final String TOKEN_KEY = "AUTH_TOKEN";

	private static String sToken = "";

	public static String getToken() {
		return sToken;
	}

	public static void loadToken(Context context) {
		sToken = preferences(context).getString(TOKEN_KEY, "");
	}

	public static void saveToken(Context context, String token) {
		sToken = token == null ? "" : token;
		preferences(context).edit().putString(TOKEN_KEY, sToken).commit();
	}

	public static void clearData(Context context) {
		sToken = "";
		preferences(context).edit().clear().commit();
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
