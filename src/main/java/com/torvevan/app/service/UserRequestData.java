package com.torvevan.app.service;

import com.fasterxml.jackson.annotation.JsonProperty;

public class UserRequestData extends BaseAuthenticatedRequestData {

	@JsonProperty("user_id")
	public String userId;
}
