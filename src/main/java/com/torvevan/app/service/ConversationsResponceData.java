/*
 * Response holding the list of conversations under chats, plus the shared result fields.
 */
package com.torvevan.app.service;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

public class ConversationsResponceData extends BaseResponce {

	@JsonProperty("chats")
	public ArrayList<ConversationData> chats;

}
