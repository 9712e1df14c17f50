package com.torvevan.app;

import android.content.Context;
import android.provider.Settings;

public class DeviceManager {

	/**
	 * The device's id, sent to the server as client_id.
	 */
	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
