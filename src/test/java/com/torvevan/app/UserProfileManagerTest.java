/*
 * Checks that UserProfileManager's search-settings cache starts from its defaults, keeps a saved
 * change across loads, and returns to the defaults after clearCache. The manager is a singleton
 * built on Robolectric's application.
 */
package com.torvevan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torvevan.app.service.SearchSettingsData;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class UserProfileManagerTest extends AppTestBase {

    /**
     * The defaults are a 25-mile radius (25 × 1609.344 m) with every child age band switched on.
     */
    private static void assertDefaults(SearchSettingsData settings) {
        assertEquals(40233.6, settings.distanceFromMe, 1e-6); // 25 miles
        assertTrue(settings.child_due && settings.child_0_6 && settings.child_6_12 && settings.child_12_24
                && settings.child_24_60 && settings.child_60_108 && settings.child_older);
    }

    @Test
    public void searchSettingsKeepTheirValuesUntilTheCacheIsCleared() {
        UserProfileManager manager = UserProfileManager.getInstance(RuntimeEnvironment.getApplication());
        assertDefaults(manager.loadSearchSettings());

        SearchSettingsData changed = manager.loadSearchSettings();
        changed.distanceFromMe = 3218.688; // 2 miles
        changed.child_due = false;
        changed.child_older = false;
        manager.saveSearchSettings(changed);
        // Only the three changed fields differ after the save; the bands left alone stay true.
        SearchSettingsData loaded = manager.loadSearchSettings();
        assertEquals(3218.688, loaded.distanceFromMe, 1e-6);
        assertFalse(loaded.child_due);
        assertFalse(loaded.child_older);
        assertTrue(loaded.child_0_6 && loaded.child_6_12 && loaded.child_12_24 && loaded.child_24_60 && loaded.child_60_108);

        // Clearing the cache drops the saved settings, so the next load is back to the defaults.
        manager.clearCache();
        assertDefaults(manager.loadSearchSettings());
    }
}
