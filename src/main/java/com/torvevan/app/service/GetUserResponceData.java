/*
 * Response that reads the user key into a full profile object.
 */
package com.torvevan.app.service;

import com.fasterxml.jackson.annotation.JsonProperty;

public class GetUserResponceData extends BaseResponce {
	@JsonProperty("user")
	public ProfileAdvanceData profile;

}
