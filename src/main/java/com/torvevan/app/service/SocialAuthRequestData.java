/*
 * Sign-in request with a third-party auth token, on top of the device block built from the
 * Context.
 */
package com.torvevan.app.service;

import android.content.Context;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SocialAuthRequestData extends BaseAuthenticationRequestData {
	
	@JsonProperty("auth_token")
	public String authToken;
	
	public SocialAuthRequestData(Context c) {
		super(c);
	}
	
}
