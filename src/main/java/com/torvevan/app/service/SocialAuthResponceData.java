/*
 * Response to a social sign-in: an auth token and an is_new_user flag that reads false when
 * absent.
 */
package com.torvevan.app.service;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SocialAuthResponceData extends BaseResponce{
	
	@JsonProperty("auth_token")
	public String authToken;
	
	@JsonProperty("is_new_user")
	public boolean isNewUser;

}
