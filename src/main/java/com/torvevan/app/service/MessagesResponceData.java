/*
 * Response with a page of messages and more_messages, a primitive flag that reads false when
 * absent.
 */
package com.torvevan.app.service;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

public class MessagesResponceData extends BaseResponce {

	@JsonProperty("messages")
	public ArrayList<MessageData> messages;

	@JsonProperty("more_messages")
	public boolean more_messages;

}
