/*
 * Sign-in request with user name and password, on top of the device block the parent constructor
 * builds from the Context.
 */
package com.torvevan.app.service;

import android.content.Context;

import com.fasterxml.jackson.annotation.JsonProperty;

public class InternalAuthRequestData extends BaseAuthenticationRequestData {
	@JsonProperty("user_name")
	public String userName;

	@JsonProperty("password")
	public String password;

	public InternalAuthRequestData(Context c) {
		super(c);
	}

}
