/*
 * Request carrying a user id and timestamp with the session token; both fields serialize as userId
 * and timestamp.
 */
package com.torvevan.app.service;

public class MessagesRequestData  extends BaseAuthenticatedRequestData{
	
	public String userId;
	public String timestamp;
}
