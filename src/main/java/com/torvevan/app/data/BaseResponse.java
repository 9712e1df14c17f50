/*
 * Jackson maps the JSON keys message, result, description and error_id onto these public fields;
 * error_id lands in errorCode.
 */
package com.torvevan.app.data;

import com.fasterxml.jackson.annotation.JsonProperty;

public class BaseResponse {

	@JsonProperty("message")
	public String message;

	@JsonProperty("result")
	public String result;

	@JsonProperty("description")
	public String description;

	@JsonProperty("error_id")
	public int errorCode;
}
