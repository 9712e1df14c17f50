/*
 * Runs the chat features end to end on Robolectric against the stub server, with Mia signed in on
 * the app and Olga acting only through the API. twoParents creates the accounts and messages,
 * showChatTab or startMain opens the Chat tab, and openChat taps a row and follows it to
 * ChatActivity. Several tests hold the app's AsyncTasks in a PausedExecutorService to order
 * history preparation against sends, taps and scrolls. Some tests shorten the server's long-poll
 * timeout, and defaultPolls resets it after each test.
 */
package com.torvevan.app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.torvevan.app.AppTestBase;
import com.torvevan.app.ChatsManager;
import com.torvevan.app.ProfilesManager;
import com.torvevan.app.R;
import com.torvevan.app.parentprofile.ParentProfileActivity;
import com.torvevan.app.service.MessageData;
import com.torvevan.app.webviewpage.WebViewActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Chat tab, the chat screen and the other parent's profile, for two accounts on the stub server. */
public class ChatTest extends AppTestBase {

    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private String me;
    private String other;
    private String otherId;
    /**
     * Kept so a test can pause and stop the main screen, which saves the chat cache.
     */
    private ActivityController<MainActivity> mainController;
    /**
     * The intent the chat used to open the profile; it is reused to relaunch the profile and to
     * deliver its result back.
     */
    private Intent profileRequest;

    @After
    public void defaultPolls() {
        // Resets the stub server's long poll to 25 seconds after each test, so a shortened timeout
        // does not carry over.
        SERVER.setLongPollTimeoutMillis(25_000);
    }

    /** Mia (me) wrote "Hello Olga", then Olga wrote the given messages. */
    private void twoParents(String... fromOther) throws Exception {
        me = createParent("Mia", "SW4 0AA", "20200101");
        other = createParent("Olga", "SW3 1AA", "20210101");
        // createParent's result is passed to api as the caller, and userId turns it into the id
        // used to address messages.
        otherId = userId(other);
        // Mia writes first, so every chat history below starts with "Hello Olga".
        api("POST", "/chat", me, json("to", otherId, "body", "Hello Olga"));
        for (String body : fromOther) {
            tell(body);
        }
    }

    private void tell(String body) throws Exception {
        api("POST", "/chat", other, json("to", userId(me), "body", body));
    }

    /** Starts the main screen signed in as me and shows the Chat tab. */
    private MainActivity showChatTab() throws Exception {
        signInApp(me);
        // setup takes the activity through create, start and resume; tab 1 is the Chat tab.
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainController.get();
        main.getActionBar().selectTab(main.getActionBar().getTabAt(1));
        return main;
    }

    /** Shows the Chat tab and waits for the conversations. */
    private MainActivity startMain() throws Exception {
        MainActivity main = showChatTab();
        // Waits until ChatsManager reports its conversations ready, so the list can be read.
        waitFor(() -> ChatsManager.getInstance(main).isHaveConversation());
        return main;
    }

    /** Shows the Chat tab once the conversations are listed, with each history's preparation held in tasks. */
    private MainActivity startMainHoldingHistories(PausedExecutorService tasks) throws Exception {
        // From here on, every AsyncTask is queued in tasks instead of running; the wait returns as
        // soon as the history preparation has been queued.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        MainActivity main = showChatTab();
        waitFor(tasks::hasQueuedTasks);
        return main;
    }

    /** Drops the chat singleton as a new start of the app would; the saved cache stays. */
    private void restartChats() throws Exception {
        // The long poll is stopped first so the old instance makes no more calls.
        ChatsManager.getInstance(app).longPollingDisconnect();
        Field instance = ChatsManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // Clearing the static mInstance makes the next getInstance build a new manager that has to
        // start from the saved cache.
        instance.set(null, null);
    }

    /** Waits until the app's long poll has answered once, so the server counts me as online. */
    private static void waitOnline() throws Exception {
        // ShadowLog records every log call, so any entry under the tag shows that a poll has come
        // back.
        waitFor(() -> !ShadowLog.getLogsForTag("Chat").isEmpty());
    }

    private static ListView conversations(Activity main) {
        ListView list = (ListView) main.findViewById(R.id.messages_list);
        // populateItems makes the list create its child views, so getChildAt returns real rows.
        shadowOf(list).populateItems();
        return list;
    }

    private static String tabBadge(MainActivity main) {
        View badge = main.getActionBar().getTabAt(1).getCustomView().findViewById(R.id.unread_msg_count);
        // A hidden badge reads as "", the same as no unread messages.
        return badge.getVisibility() == View.VISIBLE ? ((TextView) badge).getText().toString() : "";
    }

    /** Taps the conversation row; the header row is position 0. */
    private static void tapConversation(MainActivity main, int position) {
        ListView list = conversations(main);
        // The row view, its position and an id equal to the position go to the list's click
        // listener.
        list.performItemClick(list.getChildAt(position), position, position);
    }

    /** Taps the conversation row and follows to the chat. */
    private static ChatActivity openChat(MainActivity main, int position) throws Exception {
        tapConversation(main, position);
        return follow(main);
    }

    private static ListView chatList(ChatActivity chat) {
        return (ListView) chat.findViewById(R.id.corresponceList);
    }

    private static List<MessageData> messages(ChatActivity chat) {
        List<MessageData> messages = new ArrayList<>();
        ListAdapter adapter = chatList(chat).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The adapter can hold items other than MessageData; only the messages are collected,
            // in list order.
            if (adapter.getItem(i) instanceof MessageData) {
                messages.add((MessageData) adapter.getItem(i));
            }
        }
        return messages;
    }

    private static List<String> bodies(ChatActivity chat) {
        List<String> bodies = new ArrayList<>();
        for (MessageData message : messages(chat)) {
            bodies.add(message.body);
        }
        return bodies;
    }

    /** Each message's bubble and row kind, e.g. [Top/0, Bottom/1]. */
    private static String groups(List<MessageData> messages) {
        List<String> groups = new ArrayList<>();
        for (MessageData message : messages) {
            // Each entry is joined as "bgType/layoutType" and printed with List.toString, so a run
            // reads like [Top/0, Center/1, Bottom/1].
            groups.add(message.bgType + "/" + message.layoutType);
        }
        return groups.toString();
    }

    private static EditText field(ChatActivity chat) {
        return (EditText) chat.findViewById(R.id.edit_message);
    }

    private static void goOnline(ChatActivity chat) {
        // A connectivity broadcast, then idling the main looper so the chat's receiver runs and
        // enables Send.
        chat.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void send(ChatActivity chat, String text) {
        field(chat).setText(text);
        // The text is set before the click because Send reads the field when clicked.
        chat.findViewById(R.id.send_message).performClick();
    }

    private ParentProfileActivity openProfile(ChatActivity chat) throws Exception {
        shadowOf(chat).clickMenuItem(R.id.profile);
        // The profile is started for a result, and its intent is kept so the result can later be
        // delivered for the same request.
        profileRequest = shadowOf(chat).getNextStartedActivityForResult().intent;
        ParentProfileActivity profile = launch(profileRequest);
        // The block button is used as the sign that the profile has finished loading.
        waitFor(() -> profile.findViewById(R.id.block).getVisibility() == View.VISIBLE);
        return profile;
    }

    @Test
    public void chatTabListsConversationsWithUnreadCountsAndOpensOne() throws Exception {
        twoParents("Hi Mia", "How are you?");

        MainActivity main = startMain();

        // Two unread messages from Olga; Mia's own message does not count.
        assertEquals("2", tabBadge(main));
        // Row 0 is the list header, so Olga's conversation is row 1.
        List<String> row = shownTexts(conversations(main).getChildAt(1));
        assertTrue(row.toString(), row.containsAll(Arrays.asList("Olga Parent", "How are you?", "2")));
        ChatActivity chat = openChat(main, 1);
        assertEquals("Olga", chat.getTitle().toString());
        assertEquals(Arrays.asList("Hello Olga", "Hi Mia", "How are you?"), bodies(chat));
        assertTrue(shownTexts(chatList(chat)).contains("How are you?"));
        // Opening the chat clears the tab's unread badge.
        assertEquals("", tabBadge(main));
    }

    @Test
    public void offlineTheListComesFromTheCacheSavedOnStop() throws Exception {
        twoParents("Hi Mia");
        startMain();
        // Pausing and stopping the main screen saves the chat cache that the restarted manager
        // reads.
        mainController.pause().stop();
        restartChats();
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With the network reported as disconnected, the new ChatsManager can list only what the
        // cache holds.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));

        MainActivity main = startMain();

        assertEquals("1", tabBadge(main));
        assertTrue(shownTexts(conversations(main).getChildAt(1)).containsAll(Arrays.asList("Olga Parent", "Hi Mia")));
        assertEquals(Arrays.asList("Hello Olga", "Hi Mia"), bodies(openChat(main, 1)));
    }

    @Test
    public void sendShowsTheMessageAtOnceWithTheServersTimeAndSkipsABlankOne() throws Exception {
        twoParents("Hi Mia");
        ChatActivity chat = openChat(startMain(), 1);
        field(chat).setText("Coffee?");
        // Send starts disabled, even with text in the field, until a connectivity change reports
        // the chat online.
        assertFalse(chat.findViewById(R.id.send_message).isEnabled());
        goOnline(chat);
        assertTrue(chat.findViewById(R.id.send_message).isEnabled());

        chat.findViewById(R.id.send_message).performClick();

        // The message appears at once at index 2, before the server answers, and has no sent time
        // yet.
        MessageData sent = messages(chat).get(2);
        assertEquals("Coffee?", sent.body);
        assertNull(sent.sent);
        waitFor(() -> sent.sent != null);
        JsonNode stored = api("GET", "/api/message/" + userId(me) + "/before/now", other, null).get("messages").get(0);
        assertEquals("Coffee?", stored.get("body").asText());
        // After the server answers, the local message carries the same sent string the server
        // stored.
        assertEquals(stored.get("sent").asText(), sent.sent);

        // Text of spaces only is skipped: no message is added and the field is not cleared.
        send(chat, "   ");
        assertEquals(3, messages(chat).size());
        assertEquals("   ", field(chat).getText().toString());
    }

    @Test
    public void aSendBeforeTheChatsHistoryIsPreparedJoinsIt() throws Exception {
        twoParents("Hi Mia");
        PausedExecutorService tasks = new PausedExecutorService();
        ChatActivity chat = openChat(startMainHoldingHistories(tasks), 1);
        goOnline(chat);

        // The history is still held, so the new message is at first the only one, at index 0.
        send(chat, "Coffee?");
        waitFor(() -> messages(chat).get(0).sent != null);
        // Releasing the held preparation merges the history in, and the sent message ends up after
        // the older ones.
        tasks.runAll();

        waitFor(() -> bodies(chat).equals(Arrays.asList("Hello Olga", "Hi Mia", "Coffee?")));
    }

    @Test
    public void aTapOnAChatWhileTheHistoriesLoadOpensItOnceTheyEnd() throws Exception {
        twoParents("Hi Mia");
        PausedExecutorService tasks = new PausedExecutorService();
        MainActivity main = startMainHoldingHistories(tasks);
        // The tap lands while the histories are held; the chat screen is started only after they
        // are ready, which follow checks below.
        tapConversation(main, 1); // no chat screen has been created yet

        tasks.runAll();
        waitFor(() -> ChatsManager.getInstance(main).isHaveConversation());

        ChatActivity chat = follow(main);
        assertEquals("Olga", chat.getTitle().toString());
        assertEquals(Arrays.asList("Hello Olga", "Hi Mia"), bodies(chat));
    }

    @Test
    public void aSendTheServerRefusesIsRemoved() throws Exception {
        twoParents("Hi Mia");
        ChatActivity chat = openChat(startMain(), 1);
        goOnline(chat);
        // Olga blocks Mia, so the server refuses Mia's next message.
        api("POST", "/api/user/" + userId(me) + "/block", other, json());

        send(chat, "Are you there?");

        // The message shows at once and is removed when the refusal comes back.
        assertEquals("Are you there?", bodies(chat).get(2));
        waitFor(() -> bodies(chat).equals(Arrays.asList("Hello Olga", "Hi Mia")));

        String olu = createParent("Olu", "SW3 1AA", "20200101"); // Say hi to a parent who blocked me
        api("POST", "/api/user/" + userId(me) + "/block", olu, json());
        // connectToChat switches the open chat to Olu, who has no history, so the refused message
        // is at first the only item and then none.
        ChatsManager.getInstance(chat).connectToChat(userId(olu), "Olu", chat, null);
        send(chat, "Hi Olu");
        assertEquals(Arrays.asList("Hi Olu"), bodies(chat));
        waitFor(() -> bodies(chat).isEmpty());
    }

    @Test
    public void aMessageArrivesByLongPollingInTheOpenChat() throws Exception {
        // A short long-poll timeout makes each poll answer quickly, so waitOnline and the delivery
        // do not take 25 seconds.
        SERVER.setLongPollTimeoutMillis(300);
        twoParents("Hi Mia");
        ChatActivity chat = openChat(startMain(), 1);
        waitOnline();

        tell("Free today?");

        waitFor(() -> bodies(chat).contains("Free today?"));
        assertEquals(Arrays.asList("Hello Olga", "Hi Mia", "Free today?"), bodies(chat));
        // Olga's two messages form one run: the first is Top with row kind 0, the next is Bottom
        // with row kind 1.
        assertEquals("[Top/0, Bottom/1]", groups(messages(chat).subList(1, 3)));
        // A message for the chat that is open raises no notification.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void aMessageForAnotherChatRaisesTheUnreadCountAndNotifies() throws Exception {
        SERVER.setLongPollTimeoutMillis(300);
        twoParents("Hi Mia");
        MainActivity main = startMain();
        waitOnline();

        tell("Free today?");

        // The badge goes from 1 to 2 as the new message arrives by long poll.
        waitFor(() -> tabBadge(main).equals("2"));
        assertTrue(shownTexts(conversations(main).getChildAt(1)).containsAll(Arrays.asList("Free today?", "2")));
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Olga Parent", shadowOf(notification).getContentTitle().toString());
        assertEquals("Free today?", shadowOf(notification).getContentText().toString());
        // The notification's content intent opens Olga's chat with the new message already in it.
        ChatActivity chat = launch(shadowOf(notification.contentIntent).getSavedIntent());
        assertEquals("Olga", chat.getTitle().toString());
        assertEquals(Arrays.asList("Hello Olga", "Hi Mia", "Free today?"), bodies(chat));

        String zara = createParent("Zara", "SW3 1AA", "20200101");
        // Zara sets an avatar before writing, so her conversation's user should end up with an
        // avatarUrl.
        api("POST", "/api/profile-picture", zara, json("avatar", "AAAA"));
        api("POST", "/chat", zara, json("to", userId(me), "body", "Hello"));
        waitFor(() -> tabBadge(main).equals("1"));
        // Zara's conversation, the newest, is at the top of the list.
        waitFor(() -> ChatsManager.getInstance(main).getConversations().get(0).user.avatarUrl != null);
        Field avatar = ChatActivityAdapter.class.getDeclaredField("mAvatarUrl");
        avatar.setAccessible(true);
        // Reads the chat adapter's private mAvatarUrl through the header wrapper; the open chat is
        // Olga's, who has no avatar, so Zara's must not appear in it.
        assertNull(avatar.get(((HeaderViewListAdapter) chatList(chat).getAdapter()).getWrappedAdapter())); // Olga's
        assertTrue(shownTexts(conversations(main).getChildAt(1)).containsAll(Arrays.asList("Zara Parent", "Hello", "1")));
        // The newest notification is now Zara's.
        assertEquals("Zara Parent", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentTitle().toString());
        assertEquals(Arrays.asList("Hello"), bodies(openChat(main, 1)));
    }

    @Test
    public void aFirstMessageAfterSayHiAddsARowWithTheFirstName() throws Exception {
        twoParents();
        String olu = userId(createParent("Olu", "SW3 1AA", "20200101"));
        MainActivity main = startMain();
        // connectToChat sets the chat's target, and the chat screen is then opened with a plain
        // intent.
        ChatsManager.getInstance(main).connectToChat(olu, "Olu", main, null); // as Say hi does
        ChatActivity chat = launch(new Intent(main, ChatActivity.class));
        goOnline(chat);

        send(chat, "Hi Olu");

        // A count of 3 is the header plus two rows: Olu's new one and Olga's.
        waitFor(() -> conversations(main).getAdapter().getCount() == 3);
        TextView name = (TextView) conversations(main).getChildAt(1).findViewById(R.id.sender_name);
        // The new row shows the first name given to connectToChat; the text is trimmed before
        // comparing.
        assertEquals("Olu", name.getText().toString().trim());
    }

    @Test
    public void scrollingToTheTopLoadsTheOlderPage() throws Exception {
        String[] olgas = new String[24];
        for (int i = 0; i < olgas.length; i++) {
            olgas[i] = "m" + (i + 1);
        }
        twoParents(olgas);
        ChatActivity chat = openChat(startMain(), 1);
        // Mia's message plus Olga's 24 make 25; the chat opens with only the newest 20.
        assertEquals(20, messages(chat).size());
        PausedExecutorService tasks = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        ListView list = chatList(chat);

        // Moving to the top asks the server for the older page.
        list.setSelection(0);

        // The older page has come and waits to be prepared; the list still shows the top row.
        waitFor(() -> list.getHeaderViewsCount() == 1 && ChatsManager.getInstance(chat).isHaveHistory());
        // A further scroll event while the page waits to be prepared leaves the single loading
        // header in place.
        chat.onScroll(list, 0, 1, list.getCount());
        assertEquals(1, list.getHeaderViewsCount());
        tasks.runAll();
        assertEquals(list.getCount(), list.getAdapter().getCount()); // no change behind the list's back
        waitFor(() -> messages(chat).size() == 25);
        List<String> expected = new ArrayList<>(Arrays.asList("Hello Olga"));
        expected.addAll(Arrays.asList(olgas));
        // After the older page is merged, all 25 show in order, starting with Mia's message.
        assertEquals(expected, bodies(chat));
        // Olga's 24 messages are one run across both pages: a headline Top, then Center, ending in Bottom.
        String run = groups(messages(chat).subList(1, 25));
        // Olga's 24 messages, with 22 Center entries between the first and the last.
        assertTrue(run, run.matches("\\[Top/0, (Center/1, ){22}Bottom/1]"));
    }

    @Test
    public void theLockDialogUnlocksTheOtherProfile() throws Exception {
        twoParents("Hi Mia");
        ChatActivity chat = openChat(startMain(), 1);
        // The lock icon shows while the two profiles are not linked.
        waitFor(() -> chat.getLockIconImageView().getVisibility() == View.VISIBLE);

        chat.getLockIconImageView().performClick();
        // Pressing the dialog's positive button asks the server to link the two profiles.
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_alert_positive_btn).performClick();

        waitFor(() -> chat.getLockIconImageView().getVisibility() == View.GONE);
        // After the icon hides, the server reports the users linked and the cached conversation's
        // isLocked is true.
        assertTrue(api("GET", "/api/user/" + otherId, me, null).get("user").get("linked").asBoolean());
        assertTrue(ChatsManager.getInstance(chat).getConversations().get(0).isLocked);
    }

    @Test
    public void theProfileMenuShowsTheParentAndItsSocialLinkOpensInAWebView() throws Exception {
        twoParents("Hi Mia");
        api("POST", "/api/facebook-connect", other, json("auth_token", "olga.fb", "token", other));
        // The profile below is expected to show the short postcode "SW3" and a Facebook button.
        api("POST", "/api/profile", other, json("home_private", true));
        ChatActivity chat = openChat(startMain(), 1);

        ParentProfileActivity profile = openProfile(chat);

        assertTrue(shownTexts(profile.findViewById(android.R.id.content)).containsAll(Arrays.asList("Olga Parent",
                "Teacher", "SW3", "Olga Junior, " + ProfilesManager.calculationAge("20210101", " old", ""))));
        assertEquals(View.VISIBLE, profile.getLockIconImageView().getVisibility());
        profile.getLockIconImageView().performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_alert_positive_btn).performClick();
        waitFor(() -> profile.getLockIconImageView().getVisibility() == View.GONE);
        assertTrue(api("GET", "/api/user/" + otherId, me, null).get("user").get("linked").asBoolean());
        profile.findViewById(R.id.fb_button).performClick();
        WebViewActivity web = follow(profile);
        assertEquals("Facebook", web.getTitle().toString());
        shadowOf(web).clickMenuItem(R.id.copy_link);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy link puts the profile's Facebook address on the clipboard.
        assertEquals("https://www.facebook.com/olga.fb", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        shadowOf(web).clickMenuItem(R.id.open_in_browser);
        Intent browser = nextStarted(web);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Open in browser starts an ACTION_VIEW intent for the same address.
        assertEquals("https://www.facebook.com/olga.fb", browser.getDataString());

        // Olga has left: her profile no longer loads, and a tap on its empty postcode opens nothing
        api("POST", "/api/profile/delete", other, null);
        // Relaunching the same request after Olga's profile is deleted: loading fails and a dialog
        // is shown.
        ParentProfileActivity left = launch(profileRequest);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // Earlier starts are cleared, so the null check below sees only what the postcode tap
        // starts.
        shadowOf(left).clearNextStartedActivities();
        left.findViewById(R.id.profile_user_postcode).performClick();
        assertNull(shadowOf(left).getNextStartedActivity());
    }

    @Test
    public void blockInTheProfileRemovesTheConversation() throws Exception {
        twoParents("Hi Mia");
        MainActivity main = startMain();
        ChatActivity chat = openChat(main, 1);
        ParentProfileActivity profile = openProfile(chat);

        profile.findViewById(R.id.block).performClick();

        waitFor(profile::isFinishing);
        // Blocking finishes the profile with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
        PausedExecutorService tasks = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        // The profile's result is handed to the chat for the saved request while AsyncTasks are
        // held, so the list can be checked once they have run.
        shadowOf(chat).receiveResult(profileRequest, Activity.RESULT_OK, shadowOf(profile).getResultIntent());
        tasks.runAll();
        ListView list = (ListView) main.findViewById(R.id.messages_list);
        assertEquals(list.getCount(), list.getAdapter().getCount()); // no change behind the list's back
        // The chat then finishes and returns the blocked user's id to its caller.
        assertTrue(chat.isFinishing());
        assertEquals(otherId, shadowOf(chat).getResultIntent().getStringExtra("blockedUserId"));
        // Only the header row remains in the conversation list.
        waitFor(() -> conversations(main).getAdapter().getCount() == 1);
    }
}
