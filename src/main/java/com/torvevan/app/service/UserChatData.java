package com.torvevan.app.service;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UserChatData {

	@JsonProperty("id")
	public String id;

	@JsonProperty("first_name")
	public String firstName;

	@JsonProperty("last_name")
	public String lastName = "";

	@JsonProperty("picture_url")
	public String avatarUrl;
}
