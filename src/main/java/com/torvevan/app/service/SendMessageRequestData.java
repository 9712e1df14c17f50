/*
 * Message send request: recipient under to, text under body, plus the session token.
 */
package com.torvevan.app.service;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SendMessageRequestData extends BaseAuthenticatedRequestData {
	
	@JsonProperty("to")
	public String to; 
	
	@JsonProperty("body")
	public String body;	
	
}
