/*
 * Request body of editable profile fields plus the inherited session token. Null fields are left
 * out of the JSON, so only assigned values are sent. equals and hashCode use the same thirteen
 * fields, so equal objects always hash alike.
 */
package com.torvevan.app.service;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ProfileData extends BaseAuthenticatedRequestData {
	@JsonProperty("first_name")
	public String firstName;

	@JsonProperty("last_name")
	public String lastName;

	/**
	 * Privacy flags are Boolean, so an untouched flag is omitted rather than sent as false.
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
	
	/**
	 * Equal when every profile field is equal (nulls included); the session token is not compared.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// instanceof admits subclasses and rejects null.
		if (!(o instanceof ProfileData)) {
			return false;
		}
		ProfileData other = (ProfileData) o;
		return Objects.equals(firstName, other.firstName) && Objects.equals(lastName, other.lastName)
				&& Objects.equals(lastNamePrivate, other.lastNamePrivate) && Objects.equals(headline, other.headline)
				&& Objects.equals(description, other.description) && Objects.equals(email, other.email)
				&& Objects.equals(emailPrivate, other.emailPrivate) && Objects.equals(homePostcode, other.homePostcode)
				&& Objects.equals(homePrivate, other.homePrivate) && Objects.equals(dob, other.dob)
				&& Objects.equals(geo, other.geo) && Objects.equals(dob_private, other.dob_private)
				&& Objects.equals(gender, other.gender);
	}

	@Override
	public int hashCode() {
		// Hashes exactly the fields equals compares, keeping the two consistent; a null field adds
		// 0 inside Objects.hash.
		return Objects.hash(firstName, lastName, lastNamePrivate, headline, description, email, emailPrivate,
				homePostcode, homePrivate, dob, geo, dob_private, gender);
	}
}
