/*
 * Exercises the profile settings screen reached from the main screen's edit menu item. Each edit
 * is checked both on the server, read back through the profile API with the token kept by
 * openSettings, and in the settings list after returning. Every test that calls rows, edit or
 * serverProfile must run openSettings first, since it sets both fields. Edits go through tapRow to
 * open an edit screen, save to find the shown Save text anywhere in the window, and saveAndReturn
 * to cycle the settings activity so its list is rebuilt. Further cases cover intents from link
 * rows, account deletion, picture capture, picking and cropping, and the lock icon of the list
 * adapter.
 */
package com.torvevan.app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.torvevan.app.AccountManager;
import com.torvevan.app.AppTestBase;
import com.torvevan.app.R;
import com.torvevan.app.UserProfileManager;
import com.torvevan.app.data.SettingsData;
import com.torvevan.app.datamanager.CroppingImage;
import com.torvevan.app.singin.AuthActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProfileSettingsTest extends AppTestBase {

    /**
     * Set by openSettings. serverProfile reads the profile with it, and the deletion test reuses
     * it after the account is gone to expect a 401.
     */
    private String mToken;
    /**
     * Controller of the settings screen opened by openSettings. saveAndReturn drives its
     * lifecycle, and rows and tapRow read its current list.
     */
    private ActivityController<ProfileSettingsActivity> mSettings;

    /** Starts the app for a new parent and opens the settings from the main screen's menu. */
    private ProfileSettingsActivity openSettings() throws Exception {
        mToken = createParent("Anna", "SW1A 1AA", "20200101");
        signInApp(mToken);
        MainActivity main = follow(launch(launcherIntent()));
        // The menu item is clicked only once the cached profile has an id, so the settings screen
        // opens on the loaded profile.
        waitFor(() -> UserProfileManager.getInstance(main).profileData.id != null);
        shadowOf(main).clickMenuItem(R.id.action_edit);
        mSettings = Robolectric.buildActivity(ProfileSettingsActivity.class, nextStarted(main)).setup();
        return mSettings.get();
    }

    /**
     * Lays out the list's rows first, since a list that was never laid out has no children to
     * read, then returns every shown text in it.
     */
    private List<String> rows() {
        ListView list = mSettings.get().findViewById(R.id.profile_settings_list);
        shadowOf(list).populateItems();
        return shownTexts(list);
    }

    /** Taps the row showing the text. */
    private void tapRow(String text) {
        ListView list = mSettings.get().findViewById(R.id.profile_settings_list);
        shadowOf(list).populateItems();
        // A row matches when any text shown inside it equals the given text. The child index is
        // passed as the click position, together with the adapter's id for that position.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shownTexts(list.getChildAt(i)).contains(text)) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                return;
            }
        }
        // The failure message lists every shown row, so a renamed or missing row is visible in the
        // test output.
        throw new AssertionError(text + " not in " + rows());
    }

    /**
     * Opens the row's edit screen and returns it as the activity the settings screen starts next.
     */
    private Activity edit(String row) throws Exception {
        tapRow(row);
        return follow(mSettings.get());
    }

    /** Clicks the action bar's Save, the action view of R.menu.advanced_search. */
    static void save(Activity edit) throws Exception {
        // A one-element array is used because the lambda given to waitFor can only write through
        // an effectively final variable. The Save view may appear only after the menu is built,
        // hence the wait.
        View[] save = new View[1];
        waitFor(() -> (save[0] = withText(edit.getWindow().getDecorView(), "Save")) != null);
        save[0].performClick();
    }

    /**
     * Depth-first search that returns the first shown TextView whose whole text equals the given
     * text; buttons count, as they extend TextView. Hidden views never match.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Saves, waits for the edit screen to close, and returns to the settings. */
    private void saveAndReturn(Activity edit) throws Exception {
        save(edit);
        // Waiting for the edit screen to finish confirms the save passed validation; the error
        // cases above leave the screen open.
        waitFor(edit::isFinishing);
        // Pausing, stopping, restarting and resuming the settings screen mimics coming back to it
        // from the edit screen, which is when the list must show the saved values.
        mSettings.pause().stop().restart().start().resume();
    }

    private JsonNode serverProfile() throws Exception {
        // Returns the profile object from the API's response for the kept token.
        return api("GET", "/api/profile", mToken, null).get("profile");
    }

    @Test
    public void settingsListShowsTheProfilesRows() throws Exception {
        openSettings();
        // Period.between counts whole years, so a birthday still to come this year keeps the age
        // one lower. The expected row texts follow from the profile createParent sets up,
        // including the child's birth date given to it.
        int age = Period.between(LocalDate.of(1985, 1, 1), LocalDate.now()).getYears();
        int childAge = Period.between(LocalDate.of(2020, 1, 1), LocalDate.now()).getYears();

        List<String> rows = rows();
        assertTrue(rows.toString(), rows.containsAll(Arrays.asList("Anna Parent", "Female, " + age + " yrs",
                serverProfile().get("email").asText(), "SW1A 1AA", "Teacher", "Add description", "Children",
                "Anna Junior", "Boy, " + childAge + " yrs", "Add another", "About Parents Nearby", "Send feedback",
                "Follow on Twitter", "Follow on Facebook", "Privacy policy", "Terms of use", "Delete account")));
    }

    @Test
    public void personalDetailsEditReachesTheServerAndShowsOnReturn() throws Exception {
        openSettings();
        Activity edit = edit("Anna Parent");
        EditText firstName = edit.findViewById(R.id.ed_txt_first_name);

        // An empty first name must be rejected with an error on the field before the real values
        // are saved.
        firstName.setText("");
        save(edit);
        assertEquals("Please enter your first name", String.valueOf(firstName.getError()));
        firstName.setText("Annie");
        ((EditText) edit.findViewById(R.id.ed_txt_last_name)).setText("Smith");
        saveAndReturn(edit);

        assertEquals("Annie", serverProfile().get("first_name").asText());
        assertEquals("Smith", serverProfile().get("last_name").asText());
        assertTrue(rows().contains("Annie Smith"));

        // a birth date stored in another form opens on the start date
        UserProfileManager.getInstance(edit).profileData.dob = "1 Jan 1985";
        // The cached profile is changed in place, without the server, so only the editor's reading
        // of the stored birth date is tested. This editor's date label pads the day to two digits.
        edit = edit("Annie Smith");
        assertEquals("01 January 2000", ((TextView) edit.findViewById(R.id.btn_pick_date)).getText().toString());
    }

    @Test
    public void fieldEditsReachTheServerAndShowOnReturn() throws Exception {
        openSettings();
        // Each row holds the server field, the row text tapped to open it, the text typed, the
        // value expected on the server and in the list, the error for a blank value, and the
        // field's hint. The postcode is typed in lower case and must come back in upper case.
        String[][] edits = {
            {"email", serverProfile().get("email").asText(), "anna@new.example", "anna@new.example", "This field is required", "Email"},
            {"home_postcode", "SW1A 1AA", "n1 9gu", "N1 9GU", "Please enter your postcode", "Postcode"},
            {"headline", "Teacher", "Nurse", "Nurse", "This field is required", "Profession"},
            {"description", "Add description", "Likes parks", "Likes parks", "This field is required", "Description"}};
        for (String[] field : edits) {
            Activity edit = edit(field[1]);
            // Every one of these fields is edited in the same single-field screen through the same
            // edit text, so its hint tells which field was opened.
            EditText value = edit.findViewById(R.id.ed_txt_postcode);
            assertEquals(field[5], value.getHint().toString());
            List<String> texts = shownTexts(value.getRootView());
            // The location overview text must appear only for the postcode, and the show-email
            // option only for the email. The hint serves as the assertion message.
            assertEquals(field[5], field[0].equals("home_postcode"), texts.contains(edit.getString(R.string.txt_location_overview)));
            assertEquals(field[5], field[0].equals("email"), texts.contains("Show my email on my profile"));
            // A single space must count as blank, so the value is trimmed before the required
            // check.
            value.setText(" ");
            save(edit);
            assertEquals(field[4], String.valueOf(value.getError()));

            value.setText(field[2]);
            saveAndReturn(edit);
            assertEquals(field[3], serverProfile().get(field[0]).asText());
            // The next iteration opens its row from the list that saveAndReturn has just rebuilt.
            assertTrue(field[3] + " in " + rows(), rows().contains(field[3]));
        }
        // the new postcode's place comes back with the profile, for the map and the postcode link
        assertEquals("N1", UserProfileManager.getInstance(RuntimeEnvironment.getApplication()).profileData.geo.display_short);
    }

    @Test
    public void addedChildReachesTheServerAndShowsOnReturn() throws Exception {
        openSettings();
        // The add row opens the child editor empty, so saving at once must flag the name.
        Activity edit = edit("Add another");
        EditText name = edit.findViewById(R.id.ed_txt_childs_name);
        save(edit);
        assertEquals("Please enter your child's name", String.valueOf(name.getError()));

        name.setText("Tom");
        saveAndReturn(edit);

        // The parent was created with one child, so the new child is second in the server's list.
        JsonNode children = serverProfile().get("children");
        assertEquals(2, children.size());
        assertEquals("Tom", children.get(1).get("name").asText());
        assertTrue(rows().contains("Tom"));

        // a profile whose children never came takes a first child too
        UserProfileManager.getInstance(edit).profileData.childs = null;
        // With the cached children list set to null, the add row must still open and save a child.
        edit = edit("Add another");
        ((EditText) edit.findViewById(R.id.ed_txt_childs_name)).setText("Sue");
        saveAndReturn(edit);
        assertTrue(rows().contains("Sue"));
    }

    @Test
    public void editedChildReachesTheServerAndShowsOnReturn() throws Exception {
        openSettings();
        Activity edit = edit("Anna Junior");
        EditText name = edit.findViewById(R.id.ed_txt_childs_name);
        // The existing child's editor opens filled with its name.
        assertEquals("Anna Junior", name.getText().toString());

        name.setText("Jack");
        saveAndReturn(edit);

        JsonNode children = serverProfile().get("children");
        assertEquals(1, children.size());
        assertEquals("Jack", children.get(0).get("name").asText());
        // Only the name changes; the birth date goes back unchanged, in the same compact form
        // createParent used.
        assertEquals("20200101", children.get(0).get("dob").asText());
        assertTrue(rows().contains("Jack"));

        // a birth date stored in another form opens on the start date, with its picker
        UserProfileManager.getInstance(edit).profileData.childs.get(0).dob = "1 Jan 2020";
        edit = edit("Jack");
        TextView date = edit.findViewById(R.id.btn_pick_date);
        // Unlike the parent's editor, this date label does not pad the day.
        assertEquals("1 January 2000", date.getText().toString());
        // Clicking the date label must open a date dialog.
        date.performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void feedbackFollowAndPolicyRowsStartTheirIntents() throws Exception {
        ProfileSettingsActivity settings = openSettings();

        tapRow("Send feedback");
        // Each of these rows starts a chooser, and the chooser's EXTRA_INTENT holds the send or
        // view intent checked here.
        Intent mail = nextStarted(settings).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("feedback@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // Each pair is a row's label and the address its view intent must carry.
        String[][] links = {
            {"Follow on Twitter", "https://twitter.com/ExampleApp"},
            {"Follow on Facebook", "https://www.facebook.com/exampleapp"},
            {"Privacy policy", "http://static.app.example/privacy-policy.html"},
            {"Terms of use", "http://static.app.example/terms-of-use.html"}};
        for (String[] link : links) {
            tapRow(link[0]);
            Intent view = nextStarted(settings).getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(link[1], view.getDataString());
        }
    }

    @Test
    public void deleteAccountRemovesItFromTheServerClearsTheAppAndEndsAtAuth() throws Exception {
        ProfileSettingsActivity settings = openSettings();

        // Deletion takes two clicks: the button opens a custom confirm dialog, and that dialog's
        // positive button does the work.
        settings.findViewById(R.id.profile_setting_btn_delete_account).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_alert_positive_btn).performClick();

        // After deletion the app must start the sign-in activity, the old token must get a 401,
        // the stored token must be an empty string, and the cached profile must have no first
        // name.
        Intent next = nextStarted(settings);
        assertEquals(AuthActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(401, api("GET", "/api/profile", mToken, null).get("error_id").asInt());
        assertEquals("", AccountManager.getToken());
        assertNull(UserProfileManager.getInstance(settings).profileData.firstName);
    }

    @Test
    public void cameraPictureIsCroppedUploadedAndSavedInTheProfile() throws Exception {
        ProfileSettingsActivity settings = openSettings();
        settings.findViewById(R.id.profile_settings_image_choosen).performClick();
        // The picture button opens a dialog whose first item starts the camera and whose second
        // item starts a gallery pick.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent capture = nextStarted(settings);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The test acts as the camera: it writes a 60 by 30 picture to the output uri's file and
        // returns RESULT_OK with no data, since the picture is already in place.
        writePicture(new File(output.getPath()), 60, 30, Bitmap.CompressFormat.JPEG);
        shadowOf(settings).receiveResult(capture, Activity.RESULT_OK, null);

        cropAndUpload(settings, null);

        // The 60 by 30 capture must come back from the server as a 30 by 30 square avatar.
        assertPictureSaved(settings, 30, 30);
    }

    @Test
    public void galleryPictureIsCroppedAndAPicturePickedInTheCropperReplacesIt() throws Exception {
        ProfileSettingsActivity settings = openSettings();
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // an earlier camera capture, whose camera app kept its own copy, leaves a picture saved meanwhile alone
        File cameraCopy = new File(pictures, "camera.jpg");
        // A picture saved to the same folder while the camera would be open, which the app must
        // leave in place.
        File saved = new File(pictures, "saved.png");
        settings.findViewById(R.id.profile_settings_image_choosen).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent capture = nextStarted(settings);
        writePicture(cameraCopy, 60, 30, Bitmap.CompressFormat.JPEG);
        writePicture(saved, 60, 30, Bitmap.CompressFormat.PNG);
        writePicture(new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 60, 30, Bitmap.CompressFormat.JPEG);
        shadowOf(settings).receiveResult(capture, Activity.RESULT_OK, null);
        // The cropper started for the capture is consumed and not used; this part only needs the
        // camera copy removed.
        nextStarted(settings);
        // The copy is removed after the result is handled, hence the wait until it is gone.
        waitFor(() -> !cameraCopy.exists());
        // The 60 by 30 picture is picked from the gallery and the 100 by 100 one later in the
        // cropper, so a 100 by 100 avatar proves the cropper's pick replaced the first.
        Uri first = writePicture(new File(pictures, "first.png"), 60, 30, Bitmap.CompressFormat.PNG);
        Uri second = writePicture(new File(pictures, "second.png"), 100, 100, Bitmap.CompressFormat.PNG);
        settings.findViewById(R.id.profile_settings_image_choosen).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = nextStarted(settings);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(first));

        cropAndUpload(settings, second);

        assertPictureSaved(settings, 100, 100);
        assertTrue(saved.exists());
    }

    /** Follows the cropper, optionally picks another picture there, saves and hands the crop back. */
    private static void cropAndUpload(Activity settings, Uri pickInCropper) throws Exception {
        // The crop intent is the one the settings screen started after the capture or pick result.
        Intent crop = nextStarted(settings);
        ActivityController<CroppingImage> controller = Robolectric.buildActivity(CroppingImage.class, crop).setup();
        Activity cropper = controller.get();
        if (pickInCropper != null) {
            cropper.findViewById(R.id.crop_pick_image_btn).performClick();
            Intent pick = nextStarted(cropper);
            shadowOf(cropper).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(pickInCropper));
            // turning the device recreates the cropper with the picture it shows
            cropper = controller.recreate().get();
        }
        // Save in the cropper finishes it at once, so isFinishing is checked without waiting.
        save(cropper);
        assertTrue(cropper.isFinishing());
        // The cropper's result code and data are handed to the settings screen as the crop result.
        shadowOf(settings).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
    }

    private void assertPictureSaved(Activity settings, int width, int height) throws Exception {
        // The upload is asynchronous. Once the cached profile has a picture, it must equal the
        // server's picture url.
        waitFor(() -> UserProfileManager.getInstance(settings).profileData.picture != null);
        String url = serverProfile().get("picture_url").asText();
        assertEquals(url, UserProfileManager.getInstance(settings).profileData.picture);
        // The avatar is downloaded and decoded to check its size. Width and height are joined into
        // one string so a failure shows both.
        try (InputStream in = new URL(url).openStream()) {
            Bitmap avatar = BitmapFactory.decodeStream(in);
            assertEquals(width + "x" + height, avatar.getWidth() + "x" + avatar.getHeight());
        }
    }

    /** Writes a picture file and returns its media store uri. */
    private static Uri writePicture(File file, int width, int height, Bitmap.CompressFormat format) throws Exception {
        // Creates the folder if needed, then writes a solid blue bitmap in the given format at
        // quality 90.
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 90, out);
        }
        // Finds the media store row whose DATA column is the file's absolute path and builds a
        // content uri from that row's id; tests pass this uri as a picked picture.
        try (Cursor row = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {MediaStore.Images.Media._ID},
                MediaStore.Images.Media.DATA + " = ?", new String[] {file.getAbsolutePath()}, null)) {
            row.moveToFirst();
            return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row.getLong(0));
        }
    }

    @Test
    public void lockShowsForPrivatePersonEmailAndPostcodeRowsAndForChildrenNotPublic() throws Exception {
        // A plain activity supplies the context, so the adapter is tested without the settings
        // screen.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<SettingsData> rows = new ArrayList<>();
        // {actionType, isPrivate, lock expected}
        int[][] cases = {{0, 1, 1}, {0, 0, 0}, {1, 1, 1}, {1, 0, 0}, {2, 1, 1}, {2, 0, 0},
            {6, 1, 0}, {6, 0, 1}, {3, 1, 0}, {4, 1, 0}};
        for (int[] c : cases) {
            SettingsData row = new SettingsData();
            row.type = SettingsData.TEXT_TYPE;
            row.actionType = c[0];
            row.isPrivate = c[1] == 1;
            rows.add(row);
        }
        ProfileSettingsAdapter adapter = new ProfileSettingsAdapter(activity, R.layout.profile_settings_list_item, rows);

        View recycled = null;
        for (int i = 0; i < cases.length; i++) {
            // The same view is passed back as convertView each time, so the adapter must clear a
            // lock icon set for an earlier row.
            recycled = adapter.getView(i, recycled, null);
            TextView title = recycled.findViewById(R.id.profile_settings_text);
            // Index 2 of the compound drawables is the right-hand drawable, where the lock is
            // expected.
            assertEquals("row " + i, cases[i][2] == 1, title.getCompoundDrawables()[2] != null);
        }
    }
}
