package com.torvevan.app.main;

/**
 * Told the total of unread chat messages whenever it changes.
 */
public interface IOnChangeUnreadedMessagesListener {
	void updateMessageCount(int count);
}
