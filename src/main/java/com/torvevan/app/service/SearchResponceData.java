/*
 * Search response: a list of profiles under results and a next string, plus the shared result
 * fields.
 */
package com.torvevan.app.service;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SearchResponceData extends BaseResponce {

	@JsonProperty("results")
	public List<ProfileAdvanceData> users;
	
	@JsonProperty("next")
	public String next;

}
