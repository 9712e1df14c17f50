/*
 * One chat entry in a conversations list: the other user, counts and a lock flag. The last_message
 * key fills lastMessageDate, while lastMessage, isLocked and unreadedMessageCount bind under their
 * own field names.
 */
package com.torvevan.app.service;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ConversationData {

	@JsonProperty("user")
	public UserChatData user;
	public String lastMessage;

	@JsonProperty("last_message")
	public String lastMessageDate;

	public Boolean isLocked;
	public int unreadedMessageCount;

	@JsonProperty("message_count")
	public int messageCount;
}
