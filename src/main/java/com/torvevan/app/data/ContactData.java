/*
 * Holds a contact's name and email list; the getter returns the same list given to the
 * constructor.
 */
package com.torvevan.app.data;

import java.util.List;

public class ContactData {

	private String mName;

	private List<String> mEmails;

	public ContactData(String mName, List<String> mEmails) {
		this.mName = mName;
		this.mEmails = mEmails;
	}

	public String getName() {
		return this.mName;
	}

	public List<String> getListOfEmails() {

		return this.mEmails;
	}
}
