/*
 * Drives the main screen end to end against the app's server. A second parent sends one chat
 * message before sign-in, and the launcher hands over to the main activity. The test checks the
 * three tabs, the unread badge on the chat tab, the profile cached in shared preferences, the
 * activities the two menu items start, and the conversation cache written on stop. A second case
 * launches the main activity with a chat notification extra and expects the chat tab to be
 * selected.
 */
package com.torvevan.app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.torvevan.app.AppTestBase;
import com.torvevan.app.R;
import com.torvevan.app.UserProfileManager;
import com.torvevan.app.advancedsearch.AdvancedSearchActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class MainActivityTest extends AppTestBase {

    @Test
    public void mainScreenShowsTabsLoadsProfileCountsUnreadAndSavesChatsOnStop() throws Exception {
        String me = createParent("Mia", "SW1A 1AA", "20200101");
        String peer = createParent("Pat", "SW3 2AB", "20200101");
        // One message from the second parent to the first gives the chat tab an unread count of
        // exactly 1.
        api("POST", "/chat", peer, json("to", userId(me), "body", "Hello Mia"));
        signInApp(me);
        Intent main = nextStarted(launch(launcherIntent()));
        // The activity is built through a controller rather than launched, so the test can later
        // drive pause and stop on it.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, main).setup();
        MainActivity activity = controller.get();

        ActionBar bar = activity.getActionBar();
        assertEquals(3, bar.getTabCount());
        assertEquals("Discover", bar.getTabAt(0).getText());
        assertEquals("Profile", bar.getTabAt(2).getText());
        assertEquals(0, bar.getSelectedNavigationIndex());
        // The badge lives in the custom view of the middle tab, index 1, not in the tab's text.
        TextView unread = (TextView) bar.getTabAt(1).getCustomView().findViewById(R.id.unread_msg_count);
        // The count arrives asynchronously, so the test waits for the badge to become visible
        // before reading it.
        waitFor(() -> unread.getVisibility() == View.VISIBLE);
        assertEquals("1", unread.getText().toString());
        waitFor(() -> "Mia".equals(UserProfileManager.getInstance(activity).profileData.firstName));
        SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        assertTrue(prefs.getString("PROFILE_USER_KEY", "").contains("\"first_name\":\"Mia\""));

        shadowOf(activity).clickMenuItem(R.id.action_edit);
        assertEquals(ProfileSettingsActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(AdvancedSearchActivity.class.getName(), nextStarted(activity).getComponent().getClassName());

        // Stopping the activity is what must write the conversation cache, which then holds the
        // peer's message text.
        controller.pause().stop();
        assertTrue(prefs.getString("CACHE_CONVERSATIONS", "").contains("Hello Mia"));
    }

    @Test
    public void chatNotificationOpensTheChatTab() throws Exception {
        signInApp(createParent("Mia", "SW1A 1AA", "20200101"));

        MainActivity activity = launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(MainActivity.CHAT_NOTIFICATION_INTENT, "7"));

        assertEquals(1, activity.getActionBar().getSelectedNavigationIndex());
    }
}
