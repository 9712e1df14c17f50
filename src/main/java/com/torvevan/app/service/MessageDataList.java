/*
 * Wrapper that reads the messages key into a list of messages; unknown keys are skipped.
 */
package com.torvevan.app.service;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MessageDataList {

	@JsonProperty("messages")
	public ArrayList<MessageData> messages;

}
