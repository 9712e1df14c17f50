/*
 * Drives the advanced search screen end to end against the stub server. Settings stored on the
 * server show in the screen, and a change made there is saved back to both the server and
 * UserProfileManager's cache. The change also reshapes the server's search results. The main
 * screen opens the settings through its action_settings menu item, and the settings screen
 * finishes after Save.
 */
package com.torvevan.app.advancedsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.torvevan.app.AppTestBase;
import com.torvevan.app.R;
import com.torvevan.app.UserProfileManager;
import com.torvevan.app.main.MainActivity;
import com.torvevan.app.service.SearchSettingsData;

import org.junit.Test;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;

public class AdvancedSearchTest extends AppTestBase {

    /**
     * The extra ten days keep the child clearly past the month boundary, so the age band does not
     * shift with today's date; monthsAgo(30), for example, is a child of 2 years 6 months.
     */
    private static String monthsAgo(int months) {
        return LocalDate.now().minusMonths(months).minusDays(10).format(DateTimeFormatter.BASIC_ISO_DATE);
    }

    /**
     * The action bar's Save (the menu item's action view). The shadow's getOptionsMenu() stays null here,
     * as onCreateOptionsMenu does not call super.
     */
    private static View actionBarSave(Activity activity) {
        ArrayList<View> saves = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(saves, "Save", View.FIND_VIEWS_WITH_TEXT);
        // Both a Button and the menu item's action view can carry the text Save; the filter keeps
        // the first view that is not a Button, and get() fails the test if none is found.
        return saves.stream().filter(view -> !(view instanceof Button)).findFirst().get();
    }

    @Test
    public void showsTheSavedSettingsAndSavesChangesToServerAndCache() throws Exception {
        String me = createParent("Mia", "SW1A 1AA", "20200101");
        createParent("Ann", "SW1P 3AB", monthsAgo(30)); // 0.6 mi away, a child of 2-5 years
        createParent("Cal", "SW3 2AB", monthsAgo(18));  // 1.3 mi away, a child of 1-2 years
        createParent("Bob", "SW4 7AA", monthsAgo(8));   // 2.7 mi away, a baby
        // 8046.72 m is 5 miles, so all three parents are in range, and the older-children band is
        // switched off.
        api("POST", "/api/search/settings", me, json("distance_from_me", 8046.72, "include_child_older", false));
        // Confirms the server's own filtering before the app is involved: all three parents match.
        assertEquals(3, api("GET", "/api/search", me, null).get("results").size());
        signInApp(me);
        MainActivity main = follow(launch(launcherIntent()));

        shadowOf(main).clickMenuItem(R.id.action_settings);
        AdvancedSearchActivity activity = follow(main);

        TextView maxDistance = (TextView) activity.findViewById(R.id.max_distance);
        // The screen fills its views after loading, so the test waits for the distance label
        // instead of reading it at once.
        waitFor(() -> maxDistance.getText().toString().equals("5 mi"));
        assertFalse(((CheckBox) activity.findViewById(R.id.rd_years_10)).isChecked());
        assertTrue(((CheckBox) activity.findViewById(R.id.rd_years_1_2)).isChecked());

        ((SeekBar) activity.findViewById(R.id.distance_seek_bar)).setProgress(1);
        // Seek-bar progress 1 comes out as 2 miles (3218.688 m, as the server check below shows),
        // and the click unchecks the 1-2 years box.
        activity.findViewById(R.id.rd_years_1_2).performClick();
        actionBarSave(activity).performClick();
        // The settings screen finishes after Save, so the server is queried only once it has
        // finished.
        waitFor(activity::isFinishing);

        JsonNode saved = api("GET", "/api/search/settings", me, null).get("settings");
        assertEquals(3218.688, saved.get("distance_from_me").asDouble(), 0.001);
        assertFalse(saved.get("include_child_12_24").asBoolean());
        assertFalse(saved.get("include_child_older").asBoolean());
        SearchSettingsData cached = UserProfileManager.getInstance(activity).loadSearchSettings();
        assertEquals(3218.688, cached.distanceFromMe, 0.001);
        assertFalse(cached.child_12_24);
        assertFalse(cached.child_older);
        assertTrue(cached.child_0_6);
        // With 2 miles and the 1-2 years band off, only Ann remains: Cal drops out by age and Bob
        // by distance.
        JsonNode found = api("GET", "/api/search", me, null).get("results");
        assertEquals(1, found.size());
        assertEquals("Ann", found.get(0).get("first_name").asText());

        // Opening the settings again from the same main screen shows the saved 2-mile distance.
        shadowOf(main).clickMenuItem(R.id.action_settings);
        TextView reopened = (TextView) follow(main).findViewById(R.id.max_distance);
        waitFor(() -> reopened.getText().toString().equals("2 mi"));
    }
}
