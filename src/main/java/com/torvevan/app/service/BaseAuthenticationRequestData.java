/*
 * Base for sign-in requests that builds a device block, serialized under device next to client_id.
 * The block holds the GCM registration id from UserProfileManager, the OS release and a debug flag
 * that is always false.
 */
package com.torvevan.app.service;

import android.content.Context;
import android.os.Build;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.torvevan.app.UserProfileManager;

public class BaseAuthenticationRequestData extends BaseAPIData {

	@JsonProperty("client_id")
	public String clientId;

	public Device device;

	private class Device {
		@JsonProperty("type")
		public final String type = "android";

		@JsonProperty("token")
		public String token;

		@JsonProperty("version")
		public String version;

		@JsonProperty("is_debug")
		public Boolean is_debug;

		public Device(Context c) {
			token = UserProfileManager.getInstance(c).getGCMregisterId();
			version = Build.VERSION.RELEASE;
			is_debug = false;
		}

	}

	public BaseAuthenticationRequestData(Context c) {
		device = new Device(c);
	}
}
