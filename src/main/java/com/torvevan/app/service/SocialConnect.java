/*
 * Request carrying a social auth_token and client_id, together with the session token.
 */
package com.torvevan.app.service;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SocialConnect extends BaseAuthenticatedRequestData{
	@JsonProperty("auth_token")
	public String authToken;
	
	@JsonProperty("client_id")
	public String clientId;
}
