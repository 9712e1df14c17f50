/*
 * Location block nested in profiles: three display strings and coordinates. lng and lat are
 * primitive doubles, so they read as 0.0 when absent.
 */
package com.torvevan.app.service;

import com.fasterxml.jackson.annotation.JsonProperty;

public class GeoData {
	@JsonProperty("display")
	public String display;

	@JsonProperty("display_full")
	public String display_full;

	@JsonProperty("display_short")
	public String display_short;

	@JsonProperty("lng")
	public double lng;

	@JsonProperty("lat")
	public double lat;

}
