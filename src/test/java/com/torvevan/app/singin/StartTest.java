/*
 * Checks the launcher screen. Without a saved token it shows the four sign-in buttons and routes
 * the two email buttons to their forms; with a saved token it forwards straight to the main
 * screen.
 */
package com.torvevan.app.singin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.torvevan.app.AppTestBase;
import com.torvevan.app.R;
import com.torvevan.app.main.MainActivity;

import org.junit.Test;

public class StartTest extends AppTestBase {

    @Test
    public void launcherOffersTheFourWaysIn() throws Exception {
        Activity activity = launch(launcherIntent());

        assertEquals(AuthActivity.class, activity.getClass());
        for (int id : new int[] {R.id.btn_login_with_facebook, R.id.btn_login_with_linkedin, R.id.btn_login_native, R.id.btn_sign_up}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        // Each click starts a new screen from the same launcher instance, and each started intent
        // is checked in turn.
        activity.findViewById(R.id.btn_login_native).performClick();
        assertEquals(SignInActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        activity.findViewById(R.id.btn_sign_up).performClick();
        assertEquals(SignUpActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void savedTokenGoesStraightToTheMainScreen() throws Exception {
        signInApp(createAccount(uniqueEmail(), "secret1"));

        Activity activity = launch(launcherIntent());

        Intent next = nextStarted(activity);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The launcher finishes, so it does not stay in the task behind the main screen.
        assertTrue(activity.isFinishing());
    }
}
