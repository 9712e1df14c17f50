/*
 * Holds a contact's name and email list; the getter returns the same list given to the
 * constructor.
 */
package com.torvevan.app.data;

import java.util.List;

public class ContactData {

	private String mName;

	private List<String> mEmails;

	public ContactData(String name, List<String> emails) {
		this.mName = name;
		this.mEmails = emails;
	}

	public String getName() {
		return this.mName;
	}

	public List<String> getListOfEmails() {

		return this.mEmails;
	}
}
