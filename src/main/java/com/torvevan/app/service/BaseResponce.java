/*
 * Fields shared by the API responses: a success flag, an error id and a description.
 */
package com.torvevan.app.service;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BaseResponce extends BaseAPIData {

	public boolean isSuccess;

	@JsonProperty("error_id")
	public int errorId;

	@JsonProperty("description")
	public String description;

	/**
	 * Jackson calls this for the result key; isSuccess becomes true only for exactly "success", so
	 * any other value, such as "error", gives false.
	 */
	@JsonProperty("result")
	public void setResult(String res) {
		isSuccess = res.equals("success");
	}
}
