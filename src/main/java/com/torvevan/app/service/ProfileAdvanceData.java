/*
 * Full profile as returned by the server, nested in profile, user and search responses; null
 * fields are left out when it is written back out.
 */
package com.torvevan.app.service;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ProfileAdvanceData extends BaseAPIData {
	@JsonProperty("id")
	public String id;

	@JsonProperty("first_name")
	public String firstName;

	@JsonProperty("last_name")
	public String lastName;

	/**
	 * Privacy flags are Boolean, so a missing key stays null rather than false.
	 */
	@JsonProperty("last_name_private")
	public Boolean lastNamePrivate;

	@JsonProperty("headline")
	public String headline;

	@JsonProperty("description")
	public String description;

	@JsonProperty("email")
	public String email;

	@JsonProperty("email_private")
	public Boolean emailPrivate;

	@JsonProperty("home_postcode")
	public String homePostcode;

	@JsonProperty("home_private")
	public Boolean homePrivate;
	
	@JsonProperty("dob")
	public String dob;
	
	@JsonProperty("geo")
	public GeoData geo;

	@JsonProperty("dob_private")
	public Boolean dob_private;
	
	@JsonProperty("gender")
	public String gender;
	
	@JsonProperty("children")
	public List<ChildData> childs;
	
	/**
	 * distance is a Double and stays null when the key is absent.
	 */
	@JsonProperty("distance")
	public Double distance;
	
	@JsonProperty("picture_url")
	public String picture;

	/**
	 * linked, has_facebook and has_linkedin are primitives, so they always serialize and read as
	 * false when absent.
	 */
	@JsonProperty("linked")
	public boolean linked;
	
	@JsonProperty("has_facebook")
	public boolean hasFacebook; 
	
	@JsonProperty("has_linkedin")
	public boolean hasLinkedin;
	
	@JsonProperty("facebook_url")
	public String fb_url;
	
	@JsonProperty("linkedin_url")
	public String in_url;
}
