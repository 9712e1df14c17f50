/*
 * Tests Discover's search from the main screen and the suggested parents it opens. Each test
 * creates parents at postcodes around the signed-in parent and drives the main screen through its
 * timed animations. It then reads the list rows as their shown texts. runFrames, waitForFrames and
 * followFrames advance the main looper in 15 ms steps, and searchFromDiscover chains them from
 * sign-in to the opened list. The tests cover the distance limit and paging, an empty result,
 * leaving before the search is sent, Say hi, and the footer's social connect buttons.
 */
package com.torvevan.app.suggestedparents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.torvevan.app.AppTestBase;
import com.torvevan.app.ChatsManager;
import com.torvevan.app.R;
import com.torvevan.app.main.ChatActivity;
import com.torvevan.app.main.MainActivity;
import com.torvevan.app.singin.LinkedInActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Discover's search and the suggested parents it opens. Discover's search pulse never ends, so the
 * choreographer stays paused and the tests let the clock run frame by frame while they wait.
 */
public class SuggestedParentsTest extends AppTestBase {

    private static String bornAgo(int years, int months) {
        // Taking off 10 more days keeps the age clear of a boundary: bornAgo(2, 0) shows as "2
        // years old" and bornAgo(0, 5) as "5 months old". The format is yyyyMMdd.
        return LocalDate.now().minusYears(years).minusMonths(months).minusDays(10).format(DateTimeFormatter.BASIC_ISO_DATE);
    }

    private static void runFrames(long millis) {
        // Time advances in 15 ms steps and rounds up, so runFrames(1000) runs 67 steps, which is
        // 1005 ms.
        for (long t = 0; t < millis; t += 15) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(15));
        }
    }

    private static void waitForFrames(Callable<Boolean> condition) throws Exception {
        // Each check first advances 15 ms, because with the choreographer paused no animation
        // moves unless the test moves the clock.
        waitFor(() -> {
            runFrames(15);
            return condition.call();
        });
    }

    private static <T extends Activity> T followFrames(Activity activity) throws Exception {
        // The array lets the lambda hand the found intent back to the enclosing method.
        Intent[] next = new Intent[1];
        waitForFrames(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return launch(next[0]);
    }

    /** Signs in, opens the main screen from the launcher and runs Discover's search. */
    private static SuggestedParentsActivity searchFromDiscover(String token) throws Exception {
        signInApp(token);
        // Pausing the choreographer before the main screen exists means every animation advances
        // only through runFrames.
        ShadowChoreographer.setPaused(true);
        MainActivity main = follow(launch(launcherIntent()));
        GoogleMap map = ((MapFragment) main.getFragmentManager().findFragmentById(R.id.map)).getMap();
        runFrames(2700); // the intro: 1.2 s offset, then 0.5 s and 1 s
        // A zoom of 15 and a clickable search button mark the end of the intro.
        waitForFrames(() -> map.getCameraZoom() == 15 && main.findViewById(R.id.btn_discover_search).isClickable());
        // SW1A's centre in the stub's postcode table
        assertEquals(51.501, map.getCameraTarget().latitude, 1e-9);
        assertEquals(-0.141, map.getCameraTarget().longitude, 1e-9);
        main.findViewById(R.id.btn_discover_search).performClick();
        runFrames(1000); // the button shrinks for 0.3 s, then the pulse sends the search after 0.7 s
        return followFrames(main);
    }

    private static ListView list(Activity activity) {
        ListView list = (ListView) activity.findViewById(R.id.suggested_parents_lst);
        // populateItems builds the row views, so getChildAt returns real rows.
        shadowOf(list).populateItems();
        return list;
    }

    private static List<String> row(Activity activity, int position) {
        return shownTexts(list(activity).getChildAt(position));
    }

    @Test
    public void searchListsTheParentsWithinTheDistanceAndLoadsMoreToTheEnd() throws Exception {
        String me = createParent("Mia", "SW1A 1AA", bornAgo(3, 0));
        // Ann is the closest parent, the ten Bobs are farther away, and Far is out of range.
        createParent("Ann", "SW1P 3AB", bornAgo(2, 0));
        for (int i = 0; i < 10; i++) {
            createParent("Bob" + i, "SW4 7AA", bornAgo(0, 5));
        }
        createParent("Far", "M1 1AE", bornAgo(1, 0));

        SuggestedParentsActivity activity = searchFromDiscover(me);

        // The age is computed from 1 January 1985, the birth date the first row is expected to
        // show.
        String age = String.valueOf(Period.between(LocalDate.of(1985, 1, 1), LocalDate.now()).getYears());
        assertEquals(List.of("A", "0.6", "miles away", age, "years old", "Ann Parent", "Teacher", "Ann Junior, 2 years old", "Say hi"),
                row(activity, 0));
        assertTrue(row(activity, 1).containsAll(List.of("2.7", "Bob0 Parent", "Bob0 Junior, 5 months old")));
        // The first page therefore holds Ann and nine of the Bobs.
        assertEquals(12, list(activity).getCount()); // 10 parents, the load-more row and the connect footer
        View noMore = activity.findViewById(R.id.no_more_parents);
        View loadMore = activity.findViewById(R.id.load_more_parents_button);

        loadMore.performClick();
        waitForFrames(() -> list(activity).getCount() == 13); // the 11 parents nearby; Far is 160 miles off
        // Row 10 is the eleventh parent, which only the second page could have added.
        assertTrue(row(activity, 10).contains("Bob9 Parent"));

        // A third load finds no more parents, so the button hides, the end marker shows and the
        // count stays at 13.
        loadMore.performClick();
        waitForFrames(() -> noMore.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, loadMore.getVisibility());
        assertEquals(13, list(activity).getCount());
    }

    @Test
    public void emptySearchShowsNoMoreParents() throws Exception {
        String me = createParent("Mia", "SW1A 1AA", bornAgo(3, 0));
        createParent("Far", "M1 1AE", bornAgo(1, 0));

        SuggestedParentsActivity activity = searchFromDiscover(me);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_more_parents).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.load_more_parents_button).getVisibility());
        assertEquals(2, list(activity).getCount()); // the load-more row and the connect footer
    }

    @Test
    public void leavingTheMainScreenWhileTheSearchRunsOpensNothing() throws Exception {
        signInApp(createParent("Mia", "SW1A 1AA", bornAgo(3, 0)));
        ShadowChoreographer.setPaused(true);
        // The controller is kept so that the main screen can be destroyed in the middle of the
        // search.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, nextStarted(launch(launcherIntent()))).setup();
        View search = main.get().findViewById(R.id.btn_discover_search);
        View pulse = main.get().findViewById(R.id.red_animation_view);
        runFrames(2700);
        waitForFrames(search::isClickable);
        search.performClick();
        // A started pulse animation shows that the click was taken.
        waitForFrames(() -> pulse.getAnimation() != null && pulse.getAnimation().hasStarted());

        main.pause().stop().destroy(); // within the 0.7 s before the pulse sends the search
        // Running past the pulse's 0.7 s must start nothing, because the screen is gone.
        runFrames(1000);

        assertNull(shadowOf(main.get()).getNextStartedActivity());
    }

    @Test
    public void sayHiOpensTheChatWithThatParent() throws Exception {
        String me = createParent("Mia", "SW1A 1AA", bornAgo(3, 0));
        String ann = createParent("Ann", "SW1P 3AB", bornAgo(2, 0));
        SuggestedParentsActivity activity = searchFromDiscover(me);

        list(activity).getChildAt(0).findViewById(R.id.say_hi).performClick();

        // Say hi opens the chat for a result.
        Intent chat = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        Activity chatActivity = launch(chat);
        // The chat's title is the other parent's first name.
        assertEquals("Ann", chatActivity.getTitle().toString());
        assertEquals(userId(ann), ChatsManager.getInstance(chatActivity).getCurrentChatUserId());
    }

    @Test
    public void footerConnectsFacebookAndLinkedInAndHidesTheirButtons() throws Exception {
        String me = createParent("Mia", "SW1A 1AA", bornAgo(3, 0));
        createParent("Ann", "SW1P 3AB", bornAgo(2, 0));
        SuggestedParentsActivity activity = searchFromDiscover(me);
        View facebook = activity.findViewById(R.id.profile_facebook_connect);
        View linkedIn = activity.findViewById(R.id.profile_linkedin_connect);
        assertEquals(View.VISIBLE, facebook.getVisibility());

        facebook.performClick();
        // The Facebook connection completes with no further screen, and its button then hides.
        waitForFrames(() -> facebook.getVisibility() == View.GONE);
        assertTrue(api("GET", "/api/profile", me, null).get("profile").get("has_facebook").asBoolean());
        assertEquals(View.VISIBLE, linkedIn.getVisibility());

        linkedIn.performClick();
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(LinkedInActivity.class.getName(), started.getComponent().getClassName());
        // The result mirrors LinkedInActivity's own result: code 1 and an access_token extra.
        shadowOf(activity).receiveResult(started, 1, new Intent().putExtra("access_token", linkedInAccessToken()));
        // Once both services are connected, the footer is removed from the layout.
        waitForFrames(() -> activity.findViewById(R.id.connect_to_sotial_footer) == null);
        assertTrue(api("GET", "/api/profile", me, null).get("profile").get("has_linkedin").asBoolean());
        // With the footer gone, the list holds only Ann and the load-more row.
        assertEquals(2, list(activity).getCount()); // Ann and the load-more row
    }

    /** An access token from the stub's LinkedIn OAuth stand-in, as LinkedInActivity would get one. */
    private static String linkedInAccessToken() throws Exception {
        String redirect = "http://localhost/cb";
        HttpURLConnection authorize = (HttpURLConnection) new URL(SERVER.baseUrl()
                + "/oauth/v2/authorization?response_type=code&client_id=x&redirect_uri=" + redirect + "&state=s").openConnection();
        // The redirect is not followed, so the code can be taken from the Location header.
        authorize.setInstanceFollowRedirects(false);
        // The regex keeps only the value of the code parameter in the redirect URL.
        String code = authorize.getHeaderField("Location").replaceAll(".*[?&]code=([^&]*).*", "$1");
        HttpURLConnection token = (HttpURLConnection) new URL(SERVER.baseUrl() + "/oauth/v2/accessToken").openConnection();
        // The code is exchanged for a token with a form-encoded POST that repeats the same
        // redirect URI.
        token.setDoOutput(true);
        token.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = token.getOutputStream()) {
            out.write(("grant_type=authorization_code&client_id=x&client_secret=y&redirect_uri=" + redirect + "&code=" + code)
                    .getBytes(StandardCharsets.UTF_8));
        }
        return JSON.readTree(token.getInputStream()).get("access_token").asText();
    }
}
