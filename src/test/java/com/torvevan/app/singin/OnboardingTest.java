/*
 * Walks the onboarding screens (welcome, profile, child and postcode) with Robolectric and checks
 * what reaches the server. Each screen is advanced with its Next menu item through next. A screen
 * is kept as an ActivityController when a test must recreate, pause or restart it, and each step's
 * outcome is read from the intent the screen started. The tests cover the full email path,
 * including screen recreation and going back, a social sign-up that skips the profile step, a
 * second Next on an unchanged profile that sends nothing, each step's missing-field errors, and
 * how ProfileData equality treats gender values.
 */
package com.torvevan.app.singin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.torvevan.app.AccountManager;
import com.torvevan.app.AppTestBase;
import com.torvevan.app.R;
import com.torvevan.app.main.MainActivity;
import com.torvevan.app.service.ProfileData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class OnboardingTest extends AppTestBase {

    @Test
    public void nativeSignUpLeavesProfileChildAndPostcodeOnTheServer() throws Exception {
        Activity signUp = launch(intentFor(SignUpActivity.class));
        type(signUp, R.id.email, uniqueEmail());
        type(signUp, R.id.password, "secret1");
        signUp.findViewById(R.id.btn_action).performClick();
        Activity welcome = follow(signUp);
        welcome.findViewById(R.id.btn_next).performClick();
        // open builds the screen from the class named in the intent, so the test keeps control of
        // its lifecycle.
        ActivityController<Activity> profileScreen = open(nextStarted(welcome));
        // A picked birth date stays on the button and in the picker when the screen is recreated.
        ((SetupProfileActivity) profileScreen.get()).onDateSet(null, 1985, 2, 15);
        Activity profile = profileScreen.recreate().get();
        profile.findViewById(R.id.btn_pick_date).performClick();
        // Joining the button text and the picker's year lets one assertion show that both survived
        // the recreation.
        assertEquals("15 March 1985 1985", ((TextView) profile.findViewById(R.id.btn_pick_date)).getText() + " "
                + ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker().getYear());
        // The recreated instance is used from here on; the old one is gone.
        fillProfile(profile, "Anna", "Smith", R.id.r_btn_female);
        next(profile);
        ActivityController<Activity> childScreen = open(nextStarted(profile));
        Activity child = childScreen.get();
        type(child, R.id.ed_txt_childs_name, "Tom");
        check(child, R.id.r_btn_female);
        next(child);
        Intent toLocation = nextStarted(child);
        // Back from the postcode screen to the child screen: Next again updates the added child.
        childScreen.pause().stop();
        // Pressing Back on the postcode screen returns to the child screen.
        launch(toLocation).onBackPressed();
        childScreen.restart().resume();
        // The name is changed after going back, and the server must end up with one child called
        // Lily.
        type(child, R.id.ed_txt_childs_name, "Lily");
        next(child);
        Activity location = launch(nextStarted(child));
        // The lower-case postcode must reach the server upper-cased, with "SW4" as its short
        // display form.
        type(location, R.id.ed_txt_postcode, "sw4 7aa");
        next(location);

        Intent main = nextStarted(location);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        int newTask = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(newTask, main.getFlags() & newTask);
        JsonNode server = api("GET", "/api/profile", AccountManager.getToken(), null).get("profile");
        // The server stores the profile gender as "Female", its word for the chosen radio button.
        assertEquals("Anna Smith Female 19850315", server.get("first_name").asText() + " " + server.get("last_name").asText()
                + " " + server.get("gender").asText() + " " + server.get("dob").asText());
        // A single child shows that the second Next updated the added child instead of adding
        // another.
        assertEquals(1, server.get("children").size());
        assertEquals("Lily Female", server.get("children").get(0).get("name").asText() + " "
                + server.get("children").get(0).get("gender").asText());
        assertEquals("SW4 7AA", server.get("home_postcode").asText());
        assertEquals("SW4", server.get("geo").get("display_short").asText());
    }

    @Test
    public void socialSignUpSkipsTheProfileStep() throws Exception {
        signInApp(createAccount(uniqueEmail(), "secret1"));
        // The extra set to false stands for a social sign-up, which has no profile step.
        Activity welcome = launch(intentFor(SetupWelcomActivity.class).putExtra(SetupWelcomActivity.IS_NATIVE_REGISTER, false));

        welcome.findViewById(R.id.btn_next).performClick();

        assertEquals(SetupChildActivity.class.getName(), nextStarted(welcome).getComponent().getClassName());
        // The welcome screen finishes after moving on.
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void unchangedProfileGoesOnWithoutUploading() throws Exception {
        String token = createAccount(uniqueEmail(), "secret1");
        signInApp(token);
        ActivityController<Activity> profileScreen = open(intentFor(SetupProfileActivity.class));
        Activity profile = profileScreen.get();
        fillProfile(profile, "Anna", "Smith", R.id.r_btn_male);
        next(profile);
        // This takes the first started intent off the queue, so the check below sees only what the
        // second Next started.
        nextStarted(profile);
        // Changing the server copy after the first upload lets the final assertion catch a second
        // upload, because that upload would write "Anna" back.
        api("POST", "/api/profile", token, json("first_name", "Changed"));
        // The screen stops and comes back, as when the user returns to it from the child screen.
        profileScreen.pause().stop().restart().resume();

        next(profile);

        // The intent is read without waiting, so the child screen must start straight away on the
        // second Next.
        Intent started = shadowOf(profile).getNextStartedActivity();
        assertNotNull("the child screen opens at once", started);
        assertEquals(SetupChildActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Changed", api("GET", "/api/profile", token, null).get("profile").get("first_name").asText());
    }

    @Test
    public void missingAnswersStopEachStepWithTheirError() throws Exception {
        signInApp(createAccount(uniqueEmail(), "secret1"));
        Activity profile = launch(intentFor(SetupProfileActivity.class));
        fillProfile(profile, "", "Smith", R.id.r_btn_male);
        assertStopsWith(profile, R.id.ed_txt_first_name, "Please enter your first name");
        // An id of -1 clears the radio group, so no gender is chosen.
        fillProfile(profile, "Anna", "Smith", -1);
        next(profile);
        // A missing gender is reported in a toast, not on a field.
        assertEquals("Choose your gender", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(profile).getNextStartedActivity());
        // The child and postcode screens are opened fresh and empty, so Next must stop at their
        // required field.
        assertStopsWith(launch(intentFor(SetupChildActivity.class)), R.id.ed_txt_childs_name, "Please enter your child's name");
        assertStopsWith(launch(intentFor(SetupLocationActivity.class)), R.id.ed_txt_postcode, "Please enter your postcode");
    }

    @Test
    public void unknownGenderCountsAsAChangeOfTheProfileForm() {
        // The form keeps "Unknown" as a null gender and no choice as "".
        assertNotEquals(profileData("Female"), profileData(null));
        assertNotEquals(profileData(null), profileData("Female"));
        assertNotEquals(profileData(null), profileData(""));
        assertEquals(profileData(null), profileData(null));
    }

    /**
     * Every field except gender is fixed, so equality between two results depends only on the
     * gender passed in.
     */
    private static ProfileData profileData(String gender) {
        ProfileData data = new ProfileData();
        data.firstName = "Anna";
        data.lastName = "Smith";
        data.lastNamePrivate = true;
        data.dob = "19850101";
        data.dob_private = false;
        data.gender = gender;
        return data;
    }

    private static void assertStopsWith(Activity activity, int field, String error) {
        next(activity);
        // Idling the main looper runs any posted work before the field's error is read.
        shadowOf(Looper.getMainLooper()).idle();
        // String.valueOf turns a missing error into "null", so the test fails with a readable
        // mismatch instead of throwing.
        assertEquals(error, String.valueOf(((EditText) activity.findViewById(field)).getError()));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private static void fillProfile(Activity profile, String firstName, String lastName, int genderId) {
        type(profile, R.id.ed_txt_first_name, firstName);
        type(profile, R.id.ed_txt_last_name, lastName);
        check(profile, genderId);
    }

    private static void check(Activity activity, int radioId) {
        ((RadioGroup) activity.findViewById(R.id.radio_group_gender)).check(radioId);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void next(Activity activity) {
        shadowOf(activity).clickMenuItem(R.id.action_next);
    }

    private static Intent intentFor(Class<? extends Activity> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen);
    }

    @SuppressWarnings("unchecked")
    private static ActivityController<Activity> open(Intent intent) throws Exception {
        // The unchecked cast relies on the intent naming an Activity class; setup takes the screen
        // to resumed.
        Class<Activity> type = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }
}
