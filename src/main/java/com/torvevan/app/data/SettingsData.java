/*
 * Describes one row of the settings list: its title, optional extra texts, a privacy flag, the
 * kind of row layout and the action a tap triggers.
 */
package com.torvevan.app.data;

/**
 * Class representing setting element data Used for view of setting list
 */
public class SettingsData {

    /**
     * Values for actionType; each one names the action tied to a row.
     */
    public static final int ACTION_TYPE_CHANGE_PERSON_DATA = 0;
    public static final int ACTION_TYPE_CHANGE_EMAIL = 1;
    public static final int ACTION_TYPE_CHANGE_LOCATION = 2;
    public static final int ACTION_TYPE_CHANGE_PROFESSION = 3;
    public static final int ACTION_TYPE_CHANGE_DESCRIPTION = 4;
    public static final int ACTION_TYPE_CHANGE_ADD_CHILD = 5;
    public static final int ACTION_TYPE_CHANGE_EDIT_CHILD = 6;
    public static final int ACTION_TYPE_CHANGE_SEND_FEEDBACK = 7;
    public static final int ACTION_TYPE_CHANGE_FOLLOW_TWITTER = 8;
    public static final int ACTION_TYPE_CHANGE_FOLLOW_FACEBOOK = 9;
    public static final int ACTION_TYPE_CHANGE_PRIVACE_POLICY = 10;
    public static final int ACTION_TYPE_CHANGE_TERMS_OF_USE = 11;

    /**
     * Values for type, which select how the row is drawn.
     */
    public static final int TEXT_TYPE = 0;
    public static final int TEXT_WITH_GENDER_TYPE = 1;
    public static final int TEXT_ORANGE_TYPE = 2;

    public String title;
    public String genderWithYear;
    public String orangeTitle;
    /**
     * A boxed Boolean that starts at false, so it is not null unless set to null.
     */
    public Boolean isPrivate = false;

    /**
     * Both start at -1, which matches none of the constants above until a value is assigned.
     */
    public int actionType = -1;
    public int type = -1;
    public int childId;

}
