/*
 * Response body for adding a child, carrying the new child's numeric id next to the shared result
 * fields.
 */
package com.torvevan.app.service;

import com.fasterxml.jackson.annotation.JsonProperty;

public class AddChildResponseData extends BaseResponce {

	@JsonProperty("child_id")
	public int childId;

}
