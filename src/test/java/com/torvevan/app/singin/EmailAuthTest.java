/*
 * Robolectric tests of the email sign-up and sign-in forms reached from the launcher screen, with
 * the outcome checked against the server through api calls. openForm clicks a launcher button and
 * returns the form it starts. submit fills the email and password and presses the action button.
 * error reads the error text a field shows. The tests cover sign-up leading into onboarding, a
 * wrong and then a right password, forgot password, and form checks that must stop a submit before
 * any request is sent.
 */
package com.torvevan.app.singin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.torvevan.app.AccountManager;
import com.torvevan.app.AppTestBase;
import com.torvevan.app.R;
import com.torvevan.app.main.MainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class EmailAuthTest extends AppTestBase {

    @Test
    public void signUpCreatesTheAccountAndStartsNativeOnboarding() throws Exception {
        Activity signUp = openForm(R.id.btn_sign_up);
        String email = uniqueEmail();

        submit(signUp, email, "secret1");

        Intent next = nextStarted(signUp);
        assertEquals(SetupWelcomActivity.class.getName(), next.getComponent().getClassName());
        // The extra set to true marks an email sign-up, which the onboarding tests show includes
        // the profile step.
        assertTrue(next.getBooleanExtra(SetupWelcomActivity.IS_NATIVE_REGISTER, false));
        launch(next);
        // The token saved by sign-up is used directly here, to show that the account exists under
        // the typed email.
        assertEquals(email, api("GET", "/api/profile", AccountManager.getToken(), null).get("profile").get("email").asText());
        // Logging in through the API with the same password shows that the password was stored as
        // typed.
        assertEquals("success", api("POST", "/api/login", null, json("user_name", email, "password", "secret1")).get("result").asText());
    }

    @Test
    public void signInShowsAWrongPasswordThenSavesTheTokenAndOpensTheMainScreen() throws Exception {
        String email = uniqueEmail();
        createAccount(email, "secret1");
        Activity signIn = openForm(R.id.btn_login_native);

        submit(signIn, email, "wrong-password");
        // The server's answer arrives asynchronously, so the test waits until the password field
        // shows an error.
        waitFor(() -> error(signIn, R.id.password) != null);
        assertEquals("Wrong email or password", error(signIn, R.id.password));

        submit(signIn, email, "secret1");
        assertEquals(MainActivity.class.getName(), nextStarted(signIn).getComponent().getClassName());
        // Reloading the token from storage makes the check cover the saved token and not only the
        // one in memory.
        AccountManager.loadToken(RuntimeEnvironment.getApplication());
        assertEquals(email, api("GET", "/api/profile", AccountManager.getToken(), null).get("profile").get("email").asText());
    }

    @Test
    public void forgotPasswordTellsTheUserOrShowsTheServersAnswer() throws Exception {
        String email = uniqueEmail();
        createAccount(email, "secret1");
        Activity signIn = openForm(R.id.btn_login_native);

        type(signIn, R.id.email, email);
        signIn.findViewById(R.id.forgot_password).performClick();
        // For a registered email, the answer is a toast with the app's own text.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(signIn.getString(R.string.forgot_password_alert), ShadowToast.getTextOfLatestToast());

        // A fresh, unregistered email makes the server's error appear on the email field instead.
        type(signIn, R.id.email, uniqueEmail());
        signIn.findViewById(R.id.forgot_password).performClick();
        waitFor(() -> error(signIn, R.id.email) != null);
        assertEquals("No account is registered with this email", error(signIn, R.id.email));
    }

    @Test
    public void theFormRejectsMissingOrBadFieldsWithoutAsking() throws Exception {
        Activity signUp = openForm(R.id.btn_sign_up);
        String email = uniqueEmail();
        // Each case holds the email, the password, the field expected to show the error, and the
        // expected text. The valid email is reused so that only the password is at fault in the
        // password cases.
        String[][] cases = {
                {"", "secret1", "email", signUp.getString(R.string.error_field_required)},
                {email, "", "password", signUp.getString(R.string.error_field_required)},
                {"parent.mail.example", "secret1", "email", signUp.getString(R.string.error_invalid_email)},
                {email, "abc", "password", signUp.getString(R.string.error_invalid_password)}};
        for (String[] c : cases) {
            submit(signUp, c[0], c[1]);
            boolean onEmail = c[2].equals("email");
            assertEquals(c[3], error(signUp, onEmail ? R.id.email : R.id.password));
            // The other field must show no error, so each case flags exactly one field.
            assertNull(error(signUp, onEmail ? R.id.password : R.id.email));
        }

        // A request sent by any case above would have shown a dialog (422), started a screen, or
        // taken the email, so that this valid sign-up would fail.
        submit(signUp, email, "secret1");
        // Only one screen must have been started in the whole test, and no dialog shown.
        assertEquals(SetupWelcomActivity.class.getName(), nextStarted(signUp).getComponent().getClassName());
        assertNull(shadowOf(signUp).getNextStartedActivity());
        assertNull(ShadowDialog.getLatestDialog());
    }

    private static Activity openForm(int button) throws Exception {
        Activity auth = launch(launcherIntent());
        auth.findViewById(button).performClick();
        // The button starts the form's screen, which is followed and returned.
        return follow(auth);
    }

    private static void type(Activity form, int field, String text) {
        ((TextView) form.findViewById(field)).setText(text);
    }

    private static void submit(Activity form, String email, String password) {
        type(form, R.id.email, email);
        type(form, R.id.password, password);
        form.findViewById(R.id.btn_action).performClick();
    }

    private static String error(Activity form, int field) {
        CharSequence error = ((TextView) form.findViewById(field)).getError();
        // Keeps a missing error as null instead of turning it into the text "null".
        return error == null ? null : error.toString();
    }
}
