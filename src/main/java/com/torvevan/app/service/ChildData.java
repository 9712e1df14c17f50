/*
 * Child record used both as a request, since it inherits the session token, and as a nested entry
 * in profile data. Null fields are left out of the JSON, while id, an int, is always written.
 * Gender is held in a local wording and translated at the JSON boundary.
 */
package com.torvevan.app.service;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ChildData extends BaseAuthenticatedRequestData {
	@JsonProperty("id")
	public int id;
	@JsonProperty("name")
	public String name;
	@JsonProperty("dob")
	public String dob;
	@JsonProperty("is_public")
	public Boolean isPublic;
	public String gender;

	/**
	 * Reading maps Female to Girl and Male to Boy and keeps Unknown; any other value leaves gender
	 * as it was.
	 */
	@JsonProperty("gender")
	public void setGender(String gender) {
		if (gender.equals("Female")) {
			this.gender = "Girl";
		} else if (gender.equals("Male")) {
			this.gender = "Boy";
		} else if (gender.equals("Unknown")) {
			this.gender = gender;
		}
	}

	/**
	 * Writing reverses the mapping, e.g. a stored Boy goes out as Male; any other stored value is
	 * returned unchanged.
	 */
	@JsonProperty("gender")
	public String getGender() {
		if ("Boy".equals(gender)) {
			return "Male";
		} else if ("Girl".equals(gender)) {
			return "Female";
		} else if ("Other".equals(gender)) {
			return gender;
		} else {
			return gender;
		}
	}
}
