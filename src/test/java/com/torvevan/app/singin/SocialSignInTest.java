/*
 * Tests Facebook and LinkedIn sign-in from the launcher screen. The Facebook button completes
 * without another screen here: a new user lands on the welcome screen marked as a social sign-up,
 * and after the saved data is cleared the same button signs that user back in. For LinkedIn, the
 * test fetches the WebView's authorisation page itself, hands the redirect to the screen's
 * WebViewClient, and passes the screen's result back to the launcher.
 */
package com.torvevan.app.singin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.torvevan.app.AccountManager;
import com.torvevan.app.AppTestBase;
import com.torvevan.app.R;
import com.torvevan.app.main.MainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;

public class SocialSignInTest extends AppTestBase {

    @Test
    public void facebookSignsUpANewUserThenSignsTheKnownUserIn() throws Exception {
        Activity auth = launch(launcherIntent());
        auth.findViewById(R.id.btn_login_with_facebook).performClick();
        Intent next = nextStarted(auth);
        assertEquals(SetupWelcomActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(next.getBooleanExtra(SetupWelcomActivity.IS_NATIVE_REGISTER, true));
        String firstToken = AccountManager.getToken();
        assertTrue(api("GET", "/api/profile", firstToken, null).get("profile").get("has_facebook").asBoolean());

        // Clearing the saved data removes the token, so the launcher offers the sign-in buttons
        // again.
        AccountManager.clearData(RuntimeEnvironment.getApplication());
        auth = launch(launcherIntent());
        auth.findViewById(R.id.btn_login_with_facebook).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted(auth).getComponent().getClassName());
        // Both tokens must belong to the same user id, which shows that the second click signed in
        // the existing user and did not create a new one.
        assertEquals(userId(firstToken), userId(AccountManager.getToken()));
    }

    @Test
    public void linkedInSignsUpANewUserThroughItsOAuthPage() throws Exception {
        Activity auth = launch(launcherIntent());
        auth.findViewById(R.id.btn_login_with_linkedin).performClick();
        Intent request = nextStarted(auth);
        Activity linkedIn = launch(request);

        // The user allows the app on LinkedIn's page, which redirects to the app's callback.
        WebView webView = linkedIn.findViewById(R.id.webView);
        // The URL is fetched directly, because the test's WebView only records which URL it was
        // asked to load.
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
        // Redirects are not followed, so the callback URL can be read from the Location header.
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        // A true result means the screen took over the callback URL instead of loading it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, page.getHeaderField("Location")));
        // The token exchange runs asynchronously, so the test waits until the screen finishes.
        waitFor(linkedIn::isFinishing);
        assertEquals(1, shadowOf(linkedIn).getResultCode());

        // The launcher receives the same request, result code 1 and result intent that the
        // LinkedIn screen produced.
        shadowOf(auth).receiveResult(request, 1, shadowOf(linkedIn).getResultIntent());
        Intent next = nextStarted(auth);
        assertEquals(SetupWelcomActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(next.getBooleanExtra(SetupWelcomActivity.IS_NATIVE_REGISTER, true));
        assertTrue(api("GET", "/api/profile", AccountManager.getToken(), null).get("profile").get("has_linkedin").asBoolean());
    }
}
