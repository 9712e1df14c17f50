/*
 * Endpoint constants: a base address and relative paths, plus a request timeout and a JSON content
 * type.
 */
package com.torvevan.app.service;

public class ServiceConstans {
	// The server the app talks to; the system property api.base.url points it elsewhere (e.g. at a
	// stand-in on this machine).
	public static final String basePath = System.getProperty("api.base.url", "http://api.family-service.example");
	private static final String apiUrl = "/api";

	/**
	 * Milliseconds, i.e. 30 seconds.
	 */
	public static final int timeout = 30 * 1000;
	public static final String requestContentType = "application/json";

	/**
	 * Every path below starts with /api except actionChat, which is plain /chat.
	 */
	public static final String actionCreateAccount = apiUrl + "/create-account";
	public static final String actionLogin = apiUrl + "/login";
	public static final String actionProfile = apiUrl + "/profile";
	public static final String actionUploadAvatar = apiUrl + "/profile-picture";
	public static final String actionForgotPassword = apiUrl + "/request-reset-password";
	public static final String actionChild = apiUrl + "/profile/child";
	public static final String actionChat = "/chat";
	public static final String actionConversations = apiUrl + "/message/conversations";
	/**
	 * Paths with {user_id} or {timestamp} are templates; the braces are literal text here and must
	 * be filled in before a request.
	 */
	public static final String actionMessageBefore = apiUrl + "/message/{user_id}/before/{timestamp}";
	public static final String actionMessageAfter = apiUrl + "/message/{user_id}/after/{timestamp}";
	public static final String actionDeleteProfile = apiUrl + "/profile/delete";
	public static final String actionSearch = apiUrl + "/search";
	public static final String actionSearchSettings = apiUrl + "/search/settings";
	public static final String actionFacebookConnect = apiUrl + "/facebook-connect";
	public static final String actionLinkedinConnect = apiUrl + "/linkedin-connect";
	public static final String actionUserById = apiUrl + "/user/{user_id}";
	public static final String actionLinkUser = apiUrl + "/user/{user_id}/link";
	public static final String actionBlockUser = apiUrl + "/user/{user_id}/block";
	
	
}
