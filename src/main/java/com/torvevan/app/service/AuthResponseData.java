/*
 * Response carrying an auth_token string on top of the shared result fields; unknown JSON keys are
 * skipped.
 */
package com.torvevan.app.service;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AuthResponseData extends BaseResponce {
	
	@JsonProperty("auth_token")
	public String authToken;
}
