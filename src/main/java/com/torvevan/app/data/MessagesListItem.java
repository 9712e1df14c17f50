/*
 * Public-field row model; unreadMessageCount starts at -1, distinct from a real count of zero.
 */
package com.torvevan.app.data;

/**
 * Contact list item class
 */
public class MessagesListItem {

    public String name;

    public String message;

    public String date;

    public int unreadMessageCount = -1;

    public String photoPath;

    public boolean isPrivate;
}
