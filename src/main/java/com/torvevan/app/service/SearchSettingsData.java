/*
 * Search settings, sent with the session token and also read back inside GetSearchSettingsData.
 * distanceFromMe is a Double and can stay null. Each include_child_* flag is a primitive boolean
 * that always serializes, as false when unset.
 */
package com.torvevan.app.service;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SearchSettingsData extends BaseAuthenticatedRequestData{
	@JsonProperty("distance_from_me")
    public Double distanceFromMe;
		
	@JsonProperty("include_child_older")
	public boolean child_older;
	
	@JsonProperty("include_child_0_6")
	public boolean child_0_6;
	
	@JsonProperty("include_child_6_12")
	public boolean child_6_12;
	
	@JsonProperty("include_child_12_24")
	public boolean child_12_24;
	
	@JsonProperty("include_child_24_60")
	public boolean child_24_60;
	
	@JsonProperty("include_child_60_108")
	public boolean child_60_108;
	
	@JsonProperty("include_child_due")
	public boolean child_due;

}
