package com.torvevan.app.service;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ProfileData extends BaseAuthenticatedRequestData {
	@JsonProperty("first_name")
	public String firstName;

	@JsonProperty("last_name")
	public String lastName;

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
	
}
