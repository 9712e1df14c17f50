/*
 * Plain holder for a user's avatar URL, first name and last name.
 */
package com.torvevan.app.data;

/**
 * User info class
 */
public class UserInfo {

    public String avatarUrl;

    public String name;

    public String lastName;
}
