/*
 * Checks chat rules that sit below the screens: how MessageData parses the server's message times,
 * and how UserProfileManager's chat cache trims histories and merges unread counts. The cache test
 * saves the conversations before their messages, then reads them back through loadMessages and
 * refreshUnreadedMessages.
 */
package com.torvevan.app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torvevan.app.AppTestBase;
import com.torvevan.app.UserProfileManager;
import com.torvevan.app.data.ConversationMessages;
import com.torvevan.app.service.ConversationData;
import com.torvevan.app.service.MessageData;
import com.torvevan.app.service.UserChatData;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

/** The rules under the chat: the server's message times and the chat cache. */
public class ChatRulesTest extends AppTestBase {

    @Test
    public void messageTimesAreReadAsGmtToTheMillisecondAndAnUnreadableOneAsNow() {
        // The default zone is moved away from GMT so that a parse in the local zone would be hours
        // off; the finally block restores it for later tests.
        TimeZone saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            // The compact form parses to the exact millisecond in GMT.
            assertEquals(Instant.parse("2026-01-02T03:04:05.678Z").toEpochMilli(),
                    MessageData.getMessageDate("20260102T030405.678Z").getTime());
            // A string that does not parse yields the current time, checked to within five
            // seconds.
            long readAt = MessageData.getMessageDate("not a time the server sends").getTime();
            assertTrue(Math.abs(readAt - System.currentTimeMillis()) < 5000);
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void theCacheKeepsTheLast20MessagesOfAChatAndAddsItsUnreadCountsToTheServers() {
        UserProfileManager cache = UserProfileManager.getInstance(RuntimeEnvironment.getApplication());
        ConversationMessages history = new ConversationMessages();
        // Builds 25 messages, m1 to m25, which is five more than the cache keeps.
        for (int i = 1; i <= 25; i++) {
            MessageData message = new MessageData();
            message.body = "m" + i;
            history.messages.add(message);
        }
        HashMap<String, ConversationMessages> messages = new HashMap<>();
        messages.put("7", history);
        ArrayList<ConversationData> cached = new ArrayList<>(Arrays.asList(conversation("7", 2)));

        cache.saveConversations(cached);
        // The messages are keyed by the other user's id "7", matching the saved conversation.
        cache.saveMessages(messages, cached);

        List<MessageData> kept = cache.loadMessages().get("7").messages;
        assertEquals(20, kept.size());
        // Only the newest 20 are kept: m6 to m25, with m1 to m5 dropped.
        assertEquals("m6", kept.get(0).body);
        assertEquals("m25", kept.get(19).body);
        // The caller's history still holds all 25, so the trimming does not shorten the list that
        // was passed in.
        assertEquals(25, history.messages.size());
        List<ConversationData> fresh = cache.refreshUnreadedMessages(
                new ArrayList<>(Arrays.asList(conversation("7", 1), conversation("9", 4))));
        // Chat 7 had 2 unread in the cache and the server reports 1, giving 3; chat 9 has no
        // cached entry, so the server's 4 stands.
        assertEquals(3, fresh.get(0).unreadedMessageCount);
        assertEquals(4, fresh.get(1).unreadedMessageCount);
    }

    private static ConversationData conversation(String userId, int unread) {
        ConversationData conversation = new ConversationData();
        conversation.user = new UserChatData();
        conversation.user.id = userId;
        conversation.unreadedMessageCount = unread;
        return conversation;
    }
}
