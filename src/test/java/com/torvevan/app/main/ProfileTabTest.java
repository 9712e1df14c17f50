/*
 * Tests the Profile tab of the main screen and the contact invite screen it opens. profileTab
 * signs a new parent in, waits for the profile to load, selects tab 2 and waits until the name
 * view shows. Each test then checks shown texts, started intents, or server state read through the
 * profile API. The invite test installs a contacts provider that keeps every cursor it returns,
 * adds contacts through the content resolver, and checks sorting, cursor closing, the letter
 * column, search filtering and the choice between two addresses. A last case drives the contact
 * adapter's filter directly.
 */
package com.torvevan.app.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.torvevan.app.AppTestBase;
import com.torvevan.app.R;
import com.torvevan.app.UserProfileManager;
import com.torvevan.app.data.ContactData;
import com.torvevan.devicestubs.ContactsStubProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProfileTabTest extends AppTestBase {

    /** Signs the parent in, starts the app and opens the Profile tab once the profile has loaded. */
    private static MainActivity profileTab(String token) throws Exception {
        signInApp(token);
        MainActivity main = follow(launch(launcherIntent()));
        waitFor(() -> UserProfileManager.getInstance(main).profileData.id != null);
        main.getActionBar().setSelectedNavigationItem(2);
        // The tab's views fill in after selection, so the name view being shown marks the tab as
        // ready.
        waitFor(() -> main.findViewById(R.id.profile_name).isShown());
        return main;
    }

    @Test
    public void profileTabShowsTheSavedProfileAndItsPostcodeOpensTheMap() throws Exception {
        // Forty months and three days back gives 3 years, 4 months and 3 days, so the child must
        // show as 3 years old.
        LocalDate childDob = LocalDate.now().minusMonths(40).minusDays(3);
        MainActivity main = profileTab(createParent("Anna", "sw1a 1aa",
                childDob.format(DateTimeFormatter.BASIC_ISO_DATE)));

        int age = Period.between(LocalDate.of(1985, 1, 1), LocalDate.now()).getYears();
        List<String> texts = shownTexts(main.findViewById(R.id.profile_scroll_view_container));
        // The lower-case postcode given to createParent must show in upper case, and the child's
        // line ends with a newline.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Anna Parent",
                "Teacher, " + age + " years old", "SW1A 1AA", "Anna Junior, 3 years old\n")));

        main.findViewById(R.id.profile_user_postcode).performClick();
        Intent map = nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The map query is built from the postcode's first part and a city, with the comma and
        // space percent-escaped.
        assertEquals("http://maps.google.co.in/maps?q=SW1A%2C%20London", map.getData().toString());
    }

    @Test
    public void facebookAndLinkedInButtonsLinkTheAccountsAndHide() throws Exception {
        String token = createParent("Bea", "N1 9GU", "20200101");
        MainActivity main = profileTab(token);

        // The first button links the account through the server without leaving the app and then
        // hides, while the second button stays shown.
        main.findViewById(R.id.profile_facebook_connect).performClick();
        waitFor(() -> main.findViewById(R.id.profile_facebook_connect).getVisibility() == View.GONE);
        assertTrue(api("GET", "/api/profile", token, null).get("profile").get("has_facebook").asBoolean());
        assertTrue(main.findViewById(R.id.profile_linkedin_connect).isShown());

        main.findViewById(R.id.profile_linkedin_connect).performClick();
        Intent request = nextStarted(main);
        // The second link runs through a separate activity. The test launches it, completes the
        // sign-in in its WebView, and passes its result back to the main screen by hand.
        Activity linkedIn = launch(request);
        signInLinkedIn(linkedIn);
        waitFor(linkedIn::isFinishing);
        shadowOf(main).receiveResult(request, shadowOf(linkedIn).getResultCode(), shadowOf(linkedIn).getResultIntent());

        waitFor(() -> main.findViewById(R.id.profile_linkedin_connect).getVisibility() == View.GONE);
        // Once both accounts are linked, the buttons' shared container is hidden too.
        assertFalse(((View) main.findViewById(R.id.profile_linkedin_connect).getParent()).isShown());
        assertTrue(api("GET", "/api/profile", token, null).get("profile").get("has_linkedin").asBoolean());
    }

    /** Does what the LinkedIn page in the WebView does: authorise, then follow the redirect. */
    private static void signInLinkedIn(Activity linkedIn) throws Exception {
        WebView webView = linkedIn.findViewById(R.id.webView);
        HttpURLConnection authorise = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
        // Redirects are not followed, so the Location header holds the redirect the page would
        // send. The WebView client must intercept it by returning true.
        authorise.setInstanceFollowRedirects(false);
        String redirect = authorise.getHeaderField("Location");
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect));
    }

    @Test
    public void inviteFriendsListsContactsWithEmailAndAsksWhichOfTwoEmails() throws Exception {
        // Registered under the contacts authority, so the app's contact queries reach this
        // provider and every cursor it hands out can be checked afterwards.
        KeptCursors store = Robolectric.setupContentProvider(KeptCursors.class, ContactsContract.AUTHORITY);
        addContact("zoe BROWN", "zoe@mail.example", "zoe@work.example");
        // A contact with no email address must be left out of the list.
        addContact("no mail");
        addContact("anna lee", "anna@mail.example");
        addContact("bob stone", "bob@mail.example");
        MainActivity main = profileTab(createParent("Cleo", "E1 6AN", "20200101"));

        main.findViewById(R.id.profile_invite_friends).performClick();
        Activity contacts = follow(main);
        ListView list = contacts.findViewById(R.id.select_contact_list);
        waitFor(() -> list.getAdapter() != null);
        // Names come back capitalised word by word and sorted, which puts the contact with two
        // addresses last.
        assertEquals(Arrays.asList("Anna Lee", "Bob Stone", "Zoe Brown"), names(list));
        // Every cursor the provider handed out must be closed by the time the list is shown.
        for (Cursor cursor : store.handedOut) {
            assertTrue(cursor.isClosed());
        }
        ViewGroup container = (ViewGroup) list.getParent();
        List<String> track = shownTexts(container);
        assertTrue(track.toString(), track.containsAll(Arrays.asList("A", "C", "Y")));
        // The letter column is taken to be the container's last child.
        ViewGroup letters = (ViewGroup) container.getChildAt(container.getChildCount() - 1);
        // the 13 letters of a short screen (A, C ... Y) share the column
        assertTrue(letters.getChildAt(0).getHeight() > 0 && letters.getChildAt(12).getBottom() <= letters.getHeight());

        ((EditText) contacts.findViewById(R.id.search)).setText("o");
        // Filtering runs asynchronously. "o" matches the two names containing it and drops the
        // third.
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals(Arrays.asList("Bob Stone", "Zoe Brown"), names(list));

        // The row is tapped with real touch events rather than an item click. The second row is
        // the contact with two addresses, so a dialog asks which one to use.
        tap(contacts, list.getChildAt(1));
        AlertDialog which = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(which.isShowing());
        // Item 1 is the contact's second address.
        shadowOf(which).clickOnItem(1);
        Intent chooser = nextStarted(contacts);
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"zoe@work.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    /** The device's contacts, keeping the cursors they hand out. */
    public static class KeptCursors extends ContactsStubProvider {
        /**
         * Holds every cursor from query, in order, so the test can check that each one was closed.
         */
        final List<Cursor> handedOut = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
            handedOut.add(cursor);
            return cursor;
        }
    }

    /**
     * Inserts a contact with the display name, then one email row per address, linked by the id
     * parsed from the new contact's uri. With no addresses, the contact has no email.
     */
    private static void addContact(String name, String... emails) {
        ContentValues contact = new ContentValues();
        contact.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver()
                .insert(ContactsContract.Contacts.CONTENT_URI, contact);
        for (String email : emails) {
            ContentValues row = new ContentValues();
            row.put(Email.CONTACT_ID, ContentUris.parseId(uri));
            row.put(Email.DATA, email);
            RuntimeEnvironment.getApplication().getContentResolver().insert(Email.CONTENT_URI, row);
        }
    }

    /** A finger's tap on the middle of the view, through the activity's window. */
    private static void tap(Activity activity, View view) {
        // Takes the centre of the view in window coordinates. A down and an up 50 ms apart at the
        // same point make a tap, and idling the main looper for a second lets the click and any
        // dialog it opens be processed.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static List<String> names(ListView list) {
        // Lays out the list first so its rows exist, then returns their shown texts.
        shadowOf(list).populateItems();
        return shownTexts(list);
    }

    @Test
    public void contactFilterIgnoresCaseMatchesInsideNamesAndWidensAgain() throws Exception {
        ArrayList<ContactData> all = new ArrayList<>();
        for (String name : new String[] {"Anna Lee", "Bob Stone", "Zoe Brown"}) {
            all.add(new ContactData(name, Arrays.asList(name + "@mail.example")));
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SelectContactAdapter adapter = new SelectContactAdapter(activity, R.layout.select_contact_list_item, all);

        // The filter runs asynchronously, so each step waits for the count. "BROWN" must match
        // regardless of case, "st" must match inside the second word of a name, and an empty
        // filter must bring back all three.
        adapter.getFilter().filter("BROWN");
        waitFor(() -> adapter.getCount() == 1);
        assertEquals("Zoe Brown", adapter.getItem(0).getName());
        adapter.getFilter().filter("st");
        waitFor(() -> adapter.getCount() == 1 && adapter.getItem(0).getName().equals("Bob Stone"));
        adapter.getFilter().filter("");
        waitFor(() -> adapter.getCount() == 3);
    }
}
