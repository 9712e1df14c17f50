/*
 * Keeps the answers a user gives during onboarding in one object shared across the process, so
 * each screen reads and fills public fields that other screens set. getInstance creates the object
 * on its first call, and clearAllData resets every field.
 */
package com.torvevan.app.datamanager;

import com.torvevan.app.R;

/** User onboarding data manager. */
public class OnBoardingManager {

    private static OnBoardingManager INSTANCE;

    // Parent data
    public String name;
    public String lastName;
    public boolean lastNamePrivate;
    public String dob;
    public boolean dobPrivate;
    /**
     * -1 is also the value clearAllData restores.
     */
    public int genderId = -1;
    public String postcode;
    public boolean postcodePrivate;

    // Child data
    public String childName;
    public boolean childIsPrivate;
    public String childDob;
    /**
     * Holds a view id from R.id rather than a separate code, and clearAllData restores that same
     * id.
     */
    public int childGenderId = R.id.r_btn_male;
    public boolean IsChildAdded = false;
    public int childID;

    private OnBoardingManager() {}

    public static OnBoardingManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new OnBoardingManager();
        }
        return INSTANCE;
    }

    /**
     * Resets the fields to their defaults, except that childID becomes -1 and postcode an empty
     * string, where the initial values are 0 and null.
     */
    public void clearAllData() {
        name = null;
        lastName = null;
        lastNamePrivate = false;
        dob = null;
        dobPrivate = false;
        genderId = -1;

        childName = null;
        childIsPrivate = false;
        childDob = null;
        childGenderId = R.id.r_btn_male;
        IsChildAdded = false;
        childID = -1;

        postcode = "";
        postcodePrivate = false;
    }
}
