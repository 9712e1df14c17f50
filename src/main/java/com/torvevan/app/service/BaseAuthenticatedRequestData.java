/*
 * Base for token-carrying requests; the token is read once, when the object is constructed, not
 * when it is sent.
 */
package com.torvevan.app.service;

import com.torvevan.app.AccountManager;

public class BaseAuthenticatedRequestData extends BaseAPIData {
	public String token;

	public BaseAuthenticatedRequestData() {
		token = AccountManager.getToken();
	}

}
