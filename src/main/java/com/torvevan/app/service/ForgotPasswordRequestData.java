/*
 * Request body carrying only an email address; it sends no session token.
 */
package com.torvevan.app.service;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ForgotPasswordRequestData extends BaseAPIData{
	@JsonProperty("email")
	public String email;
}
