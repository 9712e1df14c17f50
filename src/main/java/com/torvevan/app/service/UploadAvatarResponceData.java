package com.torvevan.app.service;

import com.fasterxml.jackson.annotation.JsonProperty;

public class UploadAvatarResponceData extends BaseResponce {

	@JsonProperty("url")
	public String url;
}
