/*
 * Robolectric tests of the app's service layer, run against the server that the AppTestBase
 * helpers reach. They check three things: the signed-in parent's profile loading into the
 * UserProfileManager singleton, the app signing out once the account behind its saved token is
 * gone, and a long poll starting again after an HTTP 500. The first two tests put a token in place
 * with signInApp and then follow the launcher's intents into MainActivity. They poll with waitFor
 * because the network work finishes off the test thread. A reflection helper reads the private
 * listening flag of ChatsManager's long poll.
 */
package com.torvevan.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.torvevan.app.AccountManager;
import com.torvevan.app.AppTestBase;
import com.torvevan.app.ChatsManager;
import com.torvevan.app.R;
import com.torvevan.app.UserProfileManager;
import com.torvevan.app.main.MainActivity;
import com.torvevan.app.singin.AuthActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

public class AppServiceTest extends AppTestBase {

    @Test
    public void theMainScreenLoadsTheOwnProfile() throws Exception {
        // The postcode is given in lower case on purpose, because the assertions below expect it
        // back upper-cased as "SW1A 1AA", with "SW1A" as its short display form.
        signInApp(createParent("Ann", "sw1a 1aa", "20200101"));

        // With a saved token, the launcher screen forwards to the main screen, and that main
        // screen is the Activity kept here.
        Activity main = follow(launch(launcherIntent()));

        UserProfileManager profiles = UserProfileManager.getInstance(main);
        waitFor(() -> profiles.profileData != null && "Ann".equals(profiles.profileData.firstName));
        ProfileAdvanceData profile = profiles.profileData;
        assertEquals("Parent", profile.lastName);
        assertEquals("SW1A 1AA", profile.homePostcode);
        assertEquals("SW1A", profile.geo.display_short);
        assertEquals(51.501, profile.geo.lat, 1e-6);
        assertEquals(Boolean.FALSE, profile.homePrivate);
        assertEquals("Ann Junior", profile.childs.get(0).name);
        assertEquals("Boy", profile.childs.get(0).gender);
    }

    @Test
    public void anExpiredSessionSignsTheAppOut() throws Exception {
        String token = createParent("Ann", "SW1A 1AA", "20200101");
        signInApp(token);
        UserProfileManager profiles = UserProfileManager.getInstance(RuntimeEnvironment.getApplication());
        follow(launch(launcherIntent()));
        waitFor(() -> "Ann".equals(profiles.profileData.firstName));
        // Deleting the profile on the server leaves the saved token pointing at no account, so the
        // app's next profile request fails.
        api("POST", "/api/profile/delete", token, null);

        // The app is opened again, and its main screen asks for the profile.
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, nextStarted(launch(launcherIntent()))).setup();
        Activity main = controller.get();

        // When the main screen's profile request fails, it is expected to start the sign-in
        // screen.
        Intent next = nextStarted(main);
        assertEquals(AuthActivity.class.getName(), next.getComponent().getClassName());
        // The mask keeps only the two task flags, so any other flag on the intent does not affect
        // the assertion.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                next.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Your session has expired", ((TextView) dialog.findViewById(R.id.custom_dialog_text)).getText().toString());
        // Signing out must also stop the chat long poll.
        assertFalse(isListening(ChatsManager.getInstance(main)));
        // The profile object stays in place after sign-out, but its fields are cleared.
        assertNull(profiles.profileData.firstName);
        // The token is reloaded from storage, so the empty string proves that the stored token was
        // cleared and not only the copy in memory.
        AccountManager.loadToken(main);
        assertEquals("", AccountManager.getToken());
        controller.pause().stop().destroy(); // the new task clears the main screen
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void aLongPollThatFails500StartsAgainOnTheNextConnect() throws Exception {
        AtomicInteger polls = new AtomicInteger();
        // Port 0 lets the system pick a free loopback port, and a backlog of 0 uses the system's
        // default backlog.
        HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        failing.createContext("/chat", ex -> {
            polls.incrementAndGet();
            // A length of -1 sends the 500 with no body; each request also bumps the poll counter.
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        failing.start();
        try {
            // The subclass exists only to supply onMessage, which ignores messages because this
            // server never sends one.
            LongPolling polling = new LongPolling(RuntimeEnvironment.getApplication(),
                    "http://127.0.0.1:" + failing.getAddress().getPort() + "/chat") {
                @Override
                public void onMessage(String message) {
                }
            };
            polling.connect();
            // waitFor runs the lambda again and again, so connect is called after the first poll
            // has failed. The count reaches 2 only if such a connect starts a new request instead
            // of being ignored.
            waitFor(() -> {
                polling.connect(); // as the main screen does when it is opened again
                return polls.get() >= 2;
            });
            polling.disconnect();
        } finally {
            // Stopping in finally frees the port even when the wait fails; 0 means open exchanges
            // are not waited for.
            failing.stop(0);
        }
    }

    /**
     * The names mLongPolling and mListening are read by reflection, so renaming either field
     * breaks this helper only at run time.
     */
    private static boolean isListening(ChatsManager chats) throws Exception {
        Field polling = ChatsManager.class.getDeclaredField("mLongPolling");
        polling.setAccessible(true);
        Field listening = LongPolling.class.getDeclaredField("mListening");
        listening.setAccessible(true);
        return (Boolean) listening.get(polling.get(chats));
    }
}
