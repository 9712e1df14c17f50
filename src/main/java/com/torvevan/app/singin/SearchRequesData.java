package com.torvevan.app.singin;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.torvevan.app.service.BaseAuthenticatedRequestData;

public class SearchRequesData extends BaseAuthenticatedRequestData {

	/**
	 * The next page's URL from the last search; null asks for the first page.
	 */
	@JsonIgnore
	public String nextUrl;
}
