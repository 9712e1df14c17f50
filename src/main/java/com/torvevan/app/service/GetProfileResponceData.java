/*
 * Response wrapping a full profile under the profile key.
 */
package com.torvevan.app.service;

import com.fasterxml.jackson.annotation.JsonProperty;

public class GetProfileResponceData extends BaseResponce {

	@JsonProperty("profile")
	public ProfileAdvanceData profile;

}
