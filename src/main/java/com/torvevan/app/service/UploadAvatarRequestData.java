package com.torvevan.app.service;

import com.fasterxml.jackson.annotation.JsonProperty;

public class UploadAvatarRequestData extends BaseAuthenticatedRequestData {

	/**
	 * PNG bytes; Jackson writes them as base64.
	 */
	@JsonProperty("avatar")
	public byte[] avatar;
}
