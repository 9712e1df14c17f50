/*
 * Response wrapping search settings under the settings key.
 */
package com.torvevan.app.service;

import com.fasterxml.jackson.annotation.JsonProperty;

public class GetSearchSettingsData extends BaseResponce {

	@JsonProperty("settings")
	public SearchSettingsData settings;

}
