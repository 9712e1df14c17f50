/*
 * Collects profiles loaded page by page in one shared instance, along with the URL of the next
 * page. Callers append each page with addProfiles, store the next URL with setNextUrl, and call
 * clean before starting a fresh load.
 */
package com.torvevan.app.datamanager;

import com.torvevan.app.service.ProfileAdvanceData;

import java.util.ArrayList;
import java.util.List;

/** Class for managing the loading of ProfileAdvanceData. */
public class ParentsProfileManager {

    /**
     * The field and the constructor are package-visible, so code in this package can reach or
     * create an instance without going through sharedInstance().
     */
    static ParentsProfileManager sharedInstance = null;

    private String mNextUrl;
    private List<ProfileAdvanceData> profiles = new ArrayList<>();

    ParentsProfileManager() {}

    public static ParentsProfileManager sharedInstance() {
        if (null == sharedInstance) {
            sharedInstance = new ParentsProfileManager();
        }
        return sharedInstance;
    }

    public void setNextUrl(String nextPageUrl) {
        mNextUrl = nextPageUrl;
    }

    public String getNextUrl() {
        return mNextUrl;
    }

    /**
     * Null entries are skipped; a null list throws NullPointerException from the loop.
     */
    public void addProfiles(List<ProfileAdvanceData> newProfiles) {
        for (ProfileAdvanceData profileAdvanceData : newProfiles) {
            if (profileAdvanceData != null) profiles.add(profileAdvanceData);
        }
    }

    /**
     * Returns the live list, so callers holding it see later additions and the clearing done by
     * clean.
     */
    public List<ProfileAdvanceData> getProfiles() {
        return profiles;
    }

    public void clean() {
        profiles.clear();
        mNextUrl = null;
    }
}
