/*
 * Keeps one process-wide chat state: a list of conversations shown by a conversation adapter, a
 * per-user cache of message lists, and the message list of the open chat shown by a chat adapter.
 * Data comes in by three paths. downloadConversations fetches the conversation list, then for each
 * entry a profile request and a history request fill in the avatar, the lock flag and the cached
 * messages. The long-polling connection hands incoming messages to addNewMessage. sendMessage
 * shows an outgoing message at once and then files it or removes it when the post returns.
 * connectToChat copies one user's cached messages into the open list, loadMoreMessages puts older
 * pages in front of it, and setMessageBackbround groups each message with its neighbour as it is
 * placed.
 */
package com.torvevan.app;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.torvevan.app.data.ConversationMessages;
import com.torvevan.app.main.ChatActivityAdapter;
import com.torvevan.app.main.ChatFragmentAdapter;
import com.torvevan.app.main.IOnChangeUnreadedMessagesListener;
import com.torvevan.app.main.IOnChatDownloaderListener;
import com.torvevan.app.service.AppService;
import com.torvevan.app.service.BaseAuthenticatedRequestData;
import com.torvevan.app.service.BaseResponce;
import com.torvevan.app.service.ConversationData;
import com.torvevan.app.service.ConversationsResponceData;
import com.torvevan.app.service.GetUserResponceData;
import com.torvevan.app.service.LongPolling;
import com.torvevan.app.service.MessageData;
import com.torvevan.app.service.MessageDataList;
import com.torvevan.app.service.MessagesRequestData;
import com.torvevan.app.service.MessagesResponceData;
import com.torvevan.app.service.ResponseHandler;
import com.torvevan.app.service.SendMessageRequestData;
import com.torvevan.app.service.ServiceConstans;
import com.torvevan.app.service.UserChatData;
import com.torvevan.app.service.UserRequestData;
import com.torvevan.app.uicontrols.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatsManager {
    /**
     * Static, and replaced on every getInstance call, so requests, notifications and cache access
     * use the context passed most recently.
     */
    private static Context mContext;

    /**
     * Set when the open chat holds at least 20 messages or when a page of older messages arrives;
     * read through isHaveHistory.
     */
    private Boolean misHaveCurrentHistory = false;
    /**
     * Gates downloadConversations: once true, further calls do nothing until clearData sets it
     * back to false.
     */
    private Boolean mIsHaveConversations = false;

    private ObjectMapper mMapper = new ObjectMapper();
    /**
     * Message cache keyed by the other user's id. connectToChat copies a cached list's elements
     * into mCurrentMessages, so both lists refer to the same MessageData objects and background
     * changes made through one show in the other.
     */
    private HashMap<String, ConversationMessages> mMessages = new HashMap<>();
    /**
     * Backing list of the conversation adapter. Entries that get new activity are moved to index 0
     * by addConversationToFirstPosition.
     */
    private ArrayList<ConversationData> mConversations = new ArrayList<>();
    /**
     * Id of the user whose chat is open, or null when none is. Incoming messages from this id go
     * into the open chat instead of raising the unread count.
     */
    private String mCurentConversationUid;
    /**
     * Its messages list is handed to the chat adapter in the constructor, so it is cleared and
     * refilled in place rather than replaced.
     */
    private ConversationMessages mCurrentMessages;

    private ChatFragmentAdapter mConversationAdapter;
    private ChatActivityAdapter mChatAdapter;

    private ListView mConversationListView;

    private static ChatsManager mInstance;

    /**
     * Hold objects created for requests still in flight; the helpers remove themselves from these
     * lists when their request ends.
     */
    private List<MessageSender> messageSenderList;
    private List<ProfileImageDownloader> mProfileImageDownloaderList;

    private IOnChangeUnreadedMessagesListener mUnreadedMessagesListener;
    private IOnChatDownloaderListener mChatDownloaderListener;

    private ListView mChatListView;
    private String chatUserName;
    private View mChatListViewHeader;
    /**
     * First visible row saved before a page of older messages is requested, used to restore the
     * position after the rows are inserted.
     */
    private int indexScroll;
    private TextView mTxtStartChating;

    private LongPolling mLongPolling;

    private List<ConversationDownloader> conversationDownloaderList;

    /**
     * Builds both adapters over the shared lists and creates the long-polling client without
     * connecting it. The context passed here goes only to the adapters and the client; mContext is
     * set by getInstance.
     */
    private ChatsManager(Context context) {
        mConversationAdapter = new ChatFragmentAdapter(context, R.layout.chat_conversation_item,
                mConversations);
        messageSenderList = new ArrayList<>();
        conversationDownloaderList = new ArrayList<>();
        mProfileImageDownloaderList = new ArrayList<>();
        mCurentConversationUid = null;
        mCurrentMessages = new ConversationMessages();
        mChatAdapter = new ChatActivityAdapter(context,
                1, mCurrentMessages.messages);

        // Each payload is parsed as a MessageDataList, and every message in it goes through
        // addNewMessage in order. A payload that fails to parse is logged and dropped.
        mLongPolling = new LongPolling(context, ServiceConstans.basePath + ServiceConstans.actionChat) {
            @Override
            public void onMessage(String messageJson) {
                try {
                    MessageDataList messageDataList = mMapper.readValue(messageJson, MessageDataList.class);
                    for (MessageData messageData : messageDataList.messages) {
                        addNewMessage(messageData);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Files a message received from another user. Its conversation is found by sender id, or
     * appended as a stub, then moved to the top and given the preview text and date. If the
     * sender's chat is not open, the unread count rises, a notification is sent and the message
     * goes into the cache by date; otherwise it goes into both the open list and the cache.
     */
    private void addNewMessage(MessageData messageData) {
        messageData.msgType = MessageData.MessageType.TheirMsg;

        // Returns -1 when no conversation has this sender id.
        int newMessageConversationNumber = getConversationNumberById(messageData.from.id);
        if (newMessageConversationNumber == -1) {
            ConversationData newConversationData = new ConversationData();
            newConversationData.user = new UserChatData();
            newConversationData.user.id = messageData.from.id;
            mConversations.add(newConversationData);
            newMessageConversationNumber = mConversations.size() - 1;
        }
        addConversationToFirstPosition(mConversations.get(newMessageConversationNumber));

        // After the move the sender's conversation is at index 0, so the preview is written there.
        mConversations.get(0).lastMessage = messageData.body;
        mConversations.get(0).lastMessageDate = messageData.sent;
        mConversations.get(0).user.id = messageData.from.id;
        mConversations.get(0).user.firstName = messageData.from.firstName;
        mConversations.get(0).user.lastName = messageData.from.lastName;
        mConversationAdapter.notifyDataSetChanged();

        // When no chat is open the current id is null, equals returns false, and the message
        // counts as unread.
        if (!messageData.from.id.equals(mCurentConversationUid)) {
            mConversations.get(0).unreadedMessageCount++;
            reloadUnreadMessagesCount();
            NotificationMenager.sendChatNotification(mContext, messageData);
            ConversationMessages conversationMessages = mMessages.get(messageData.from.id);

            if (conversationMessages != null) {
                // Walks back from the newest cached message to the last one older than the new
                // message; inserting at j + 1 keeps ascending date order. Example: cached dates
                // 10, 20, 30 and a new message at 25: j = 2 fails, j = 1 passes, so the message
                // lands at index 2, before 30.
                for (int j = conversationMessages.messages.size() - 1; j >= 0; j--) {
                    // The message at j is the one right before the new one. Its background is
                    // regrouped together with the new message.
                    if (messageData.date.after(conversationMessages.messages.get(j).date)) {
                        if (j == conversationMessages.messages.size() - 1) {
                            conversationMessages.messages.add(messageData);
                        } else {
                            conversationMessages.messages.add(j + 1, messageData);
                        }

                        setMessageBackbround(conversationMessages.messages.get(j), messageData);

                        return;
                    }
                }

                // If every cached message is dated at or after the new one, the loop ends without
                // inserting it.
                return;
            }

            // With no cache list for the sender yet, a new list starts with this message alone, so
            // it opens its own run.
            ConversationMessages newConversationMessages = new ConversationMessages();
            newConversationMessages.messages.add(messageData);
            messageData.bgType = MessageData.BackroundType.Full;
            messageData.layoutType = MessageData.LAYOUT_HEADLINE;
            mMessages.put(messageData.from.id, newConversationMessages);
        } else {
            // The open chat still raises a notification while the app is not in the foreground.
            if (!PNApplication.isActivityVisible())
                NotificationMenager.sendChatNotification(mContext, messageData);
            if (mCurrentMessages.messages.size() != 0) {
                // Row count before insertion, which is the index the new row takes when appended;
                // smoothScroll uses it.
                int position = mCurrentMessages.messages.size();

                for (int i = mCurrentMessages.messages.size() - 1; i >= 0; i--) {
                    if (messageData.date.after(mCurrentMessages.messages.get(i).date)) {
                        if (i == mCurrentMessages.messages.size() - 1) {
                            mCurrentMessages.messages.add(messageData);
                            // Inserts at the same index in the open list and the cache list, which
                            // keeps them aligned as long as both hold the same sequence.
                            mMessages.get(mCurentConversationUid).messages.add(messageData);
                        } else {
                            mCurrentMessages.messages.add(i + 1, messageData);
                            mMessages.get(mCurentConversationUid).messages.add(i + 1, messageData);
                        }

                        setMessageBackbround(mCurrentMessages.messages.get(i), messageData);
                        mChatAdapter.notifyDataSetChanged();
                        // smooth if need
                        smoothScroll(position);

                        return;
                    }
                }

                return;
            }
            // The open chat is empty: the message starts a new run, and a fresh cache list
            // replaces any entry for this user.
            messageData.layoutType = MessageData.LAYOUT_HEADLINE;
            messageData.bgType = MessageData.BackroundType.Full;

            mCurrentMessages.messages.add(messageData);
            mMessages.put(mCurentConversationUid, new ConversationMessages());
            mMessages.get(mCurentConversationUid).messages.add(messageData);
            mChatAdapter.notifyDataSetChanged();
            // With no chat screen yet there is nothing to scroll; ChatActivity scrolls on create.
            if (mChatListView != null) {
                mChatListView.setSelection(mChatAdapter.getCount() - 1);
                // The hint is assigned together with the list view in setChatListView, so it is
                // set whenever the list view is.
                mTxtStartChating.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Follows a new message only when it is fewer than 10 rows past the last visible row, so a
     * user reading older history is not pulled down. Before a chat screen has set its list there
     * is nothing to follow.
     */
    private void smoothScroll(int index) {
        if (mChatListView != null && index - mChatListView.getLastVisiblePosition() < 10) {
            mChatListView.smoothScrollByOffset(index - 1);
        }
    }

    /**
     * Groups consecutive messages of the same type into one visual block. LAYOUT_HEADLINE marks
     * the first message of a run and LAYOUT_TEXT marks a continuation. Example with three
     * messages A, B, C of the same type: A alone is Full. When B arrives, A becomes Top and B
     * becomes Bottom. When C arrives, B becomes Center and C becomes Bottom.
     */
    private void setMessageBackbround(MessageData oldMessage,
                                      MessageData newMessage) {
        // A missing neighbour or a change of sender starts a new run as a single Full headline.
        if (oldMessage == null || oldMessage.msgType != newMessage.msgType) {
            newMessage.layoutType = MessageData.LAYOUT_HEADLINE;
            newMessage.bgType = MessageData.BackroundType.Full;
            return;
        }
        // A headline neighbour stays the headline and only its background changes to Top; a text
        // neighbour becomes a middle row.
        switch (oldMessage.layoutType) {
            case MessageData.LAYOUT_HEADLINE:
                oldMessage.bgType = MessageData.BackroundType.Top;
                break;
            case MessageData.LAYOUT_TEXT:
                newMessage.layoutType = MessageData.LAYOUT_TEXT;
                oldMessage.bgType = MessageData.BackroundType.Center;
                break;
            default:
                break;
        }

        newMessage.layoutType = MessageData.LAYOUT_TEXT;
        newMessage.bgType = MessageData.BackroundType.Bottom;
    }

    /**
     * The first call builds the instance with its context for the adapters and the polling client.
     * Every call, including later ones, replaces the static context used elsewhere.
     */
    public static ChatsManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ChatsManager(context);
        }

        mContext = context;

        return mInstance;
    }

    /**
     * Attaches the open chat's list view to the shared chat adapter. The header is the row that
     * loadMoreMessages hides or removes, and startChatting is the hint hidden once the chat has a
     * message. loadMoreMessages reads the list view and header with no null check, so this call
     * must come first.
     */
    public void setChatListView(ListView listView, View header, TextView startChatting) {
        mChatListViewHeader = header;
        mChatListView = listView;
        mChatListView.setAdapter(mChatAdapter);
        mTxtStartChating = startChatting;
    }

    /**
     * loadHistoryFromCache calls setAdapter on this list view with no null check, so it must be
     * bound before a cache fallback can happen.
     */
    public void bindConversationList(ListView listview) {
        mConversationListView = listview;
        mConversationListView.setAdapter(mConversationAdapter);
        mConversationAdapter.notifyDataSetChanged();
    }

    /**
     * Fetches the conversation list when none is loaded. On success it drops chats whose user has
     * no first name, replaces stored entries for the same users while keeping their unread counts,
     * appends the result and starts one profile request per conversation; each of those in turn
     * starts a history download. On failure, or with no network, it falls back to the cache.
     */
    public void downloadConversations() {
        if (!mIsHaveConversations) {
            mIsHaveConversations = false;
            // The cache is emptied before the request; the history downloads started from
            // loadImages fill it again.
            mMessages.clear();

            if (ActionBarActivity.isNetworkAvailable(mContext)) {
                BaseAuthenticatedRequestData requestData = new BaseAuthenticatedRequestData();
                AppService.getConversations(mContext, requestData,
                        new ResponseHandler<ConversationsResponceData>(
                                ConversationsResponceData.class) {

                            @Override
                            public void onSuccess(ConversationsResponceData responce) {
                                // The open chat's list is emptied; once the last history download
                                // finishes, connectToChat refills it.
                                mCurrentMessages.messages.clear();
                                ArrayList<ConversationData> currentConversations =
                                        responce.chats;

                                // Iterates backwards so that removing index i does not shift the
                                // entries still to be checked.
                                for (int i = currentConversations.size() - 1; i > -1; i--) {
                                    if (currentConversations.get(i).user.firstName == null) {
                                        currentConversations.remove(i);
                                    }
                                }

                                int conversationNumber;

                                // A stored entry for the same user is removed and its unread count
                                // moves to the new entry. Example: stored user X has 3 unread, the
                                // server entry for X gets 3 and the stored one is dropped. Because
                                // the server list is appended afterwards, refreshed entries follow
                                // any stored entries the server did not return.
                                for (ConversationData conversationData : currentConversations) {
                                    conversationNumber = getConversationNumberById(conversationData.user.id);
                                    if (conversationNumber != -1) {
                                        int unreadCount = mConversations.get(conversationNumber).unreadedMessageCount;
                                        mConversations.remove(conversationNumber);
                                        mMessages.remove(conversationData.user.id);
                                        conversationData.unreadedMessageCount = unreadCount;
                                    }
                                }

                                mConversations.addAll(currentConversations);
                                UserProfileManager.getInstance(mContext).refreshUnreadedMessages(mConversations);
                                mConversationAdapter.notifyDataSetChanged();
                                reloadUnreadMessagesCount();

                                loadImages();
                            }

                            @Override
                            public void onFailure(BaseResponce responce) {
                                loadHistoryFromCache();
                            }
                        });
            } else {
                loadHistoryFromCache();
            }
        }
    }

    /**
     * Resets the helper lists and starts one profile request for every conversation, with
     * loadMessages true so each success also starts a history download. Constructing a
     * ProfileImageDownloader sends its request at once.
     */
    private void loadImages() {
        mProfileImageDownloaderList.clear();
        conversationDownloaderList.clear();
        for (ConversationData conversationData : mConversations) {
            mProfileImageDownloaderList.add(new ProfileImageDownloader(conversationData.user.id, true));
        }
    }

    /**
     * The MessageSender constructor does all the work, so adding it both starts the send and keeps
     * the object referenced until its reply arrives.
     */
    public void sendMessage(String message, TextView startChating) {
        messageSenderList.add(new MessageSender(message, startChating));
    }

    /**
     * Drops a failed outgoing message from the cache and the open list, then regroups the cache's
     * last message against the one before it. With a single message left, the null neighbour makes
     * it a Full headline.
     */
    private void removeMessage(String uID, MessageData messageData) {
        ConversationMessages conversationMessages = mMessages.get(uID);
        if (conversationMessages != null) conversationMessages.messages.remove(messageData);
        MessageData oldMessage = null;
        MessageData newMessage = null;

        if (conversationMessages != null && conversationMessages.messages.size() > 0) {
            newMessage = conversationMessages.messages.get(conversationMessages.messages.size() - 1);
            if (conversationMessages.messages.size() > 1) {
                oldMessage = conversationMessages.messages.get(conversationMessages.messages.size() - 2);
            }
            setMessageBackbround(oldMessage, newMessage);
        }

        mCurrentMessages.messages.remove(messageData);
    }

    /**
     * Opens the connection whose payloads reach addNewMessage through onMessage.
     */
    public void longPollingConnect() {
        mLongPolling.connect();
    }

    public void longPollingDisconnect() {
        mLongPolling.disconnect();
    }

    /**
     * The position argument is 1-based: 1 means mConversations.get(0).
     */
    public void connectToChat(int position, Context context) {
        // The list is emptied and the adapter told before refilling, so it never shows the
        // previous user's messages alongside the new ones.
        mCurrentMessages.messages.clear();
        mChatAdapter.notifyDataSetChanged();
        mCurentConversationUid = mConversations.get(position - 1).user.id;
        chatUserName = mConversations.get(position - 1).user.firstName;
        mChatAdapter.setAvatarUrl(mConversations.get(position - 1).user.avatarUrl);
        // Opening a conversation marks it read, and the total is recomputed for the listener.
        mConversations.get(position - 1).unreadedMessageCount = 0;
        reloadUnreadMessagesCount();

        if (mMessages.get(mCurentConversationUid) != null) {
            mCurrentMessages.messages.addAll(mMessages.get(mCurentConversationUid).messages);
        }
        // Twenty or more messages enable paging through isHaveHistory; fewer disable it.
        if (mCurrentMessages.messages.size() >= 20) {
            misHaveCurrentHistory = true;
        } else {
            misHaveCurrentHistory = false;
        }

        mChatAdapter.notifyDataSetChanged();
    }

    /**
     * Opens a chat whose user name and avatar are supplied by the caller; the avatar is also
     * stored on the matching conversation. With no matching conversation and no cache entry, the
     * chat opens empty.
     */
    public void connectToChat(String userId, String userFirstName,
                              Context context, String avatarUrl) {
        mCurrentMessages.messages.clear();
        mChatAdapter.notifyDataSetChanged();
        chatUserName = userFirstName;
        mCurentConversationUid = userId;
        mChatAdapter.setAvatarUrl(avatarUrl);

        for (ConversationData conversation : mConversations) {
            if (conversation.user.id.equals(mCurentConversationUid)) {
                conversation.user.avatarUrl = avatarUrl;
                conversation.unreadedMessageCount = 0;
                reloadUnreadMessagesCount();
            }
        }

        if (mMessages.get(mCurentConversationUid) != null) {
            mCurrentMessages.messages.addAll(mMessages.get(mCurentConversationUid).messages);
        }
        if (mCurrentMessages.messages.size() >= 20) {
            misHaveCurrentHistory = true;
        } else {
            misHaveCurrentHistory = false;
        }

        mChatAdapter.notifyDataSetChanged();

    }

    /**
     * Opens a chat taking the name and avatar from the conversation list; it is also called when
     * the last history download finishes. It scrolls to the last row and tells the download
     * listener, passing empty strings.
     */
    public void connectToChat(String userId, Context context) {
        mCurrentMessages.messages.clear();
        mChatAdapter.notifyDataSetChanged();
        mCurentConversationUid = userId;

        for (ConversationData conversation : mConversations) {
            if (conversation.user.id.equals(mCurentConversationUid)) {
                chatUserName = conversation.user.firstName;
                mChatAdapter.setAvatarUrl(conversation.user.avatarUrl);
                conversation.unreadedMessageCount = 0;
                reloadUnreadMessagesCount();
                mConversationAdapter.notifyDataSetChanged();
            }
        }

        if (mMessages.get(mCurentConversationUid) != null) {
            mCurrentMessages.messages.addAll(mMessages.get(mCurentConversationUid).messages);
        }

        mChatAdapter.notifyDataSetChanged();
        if (mChatListView != null)
            mChatListView.setSelection(mChatAdapter.getCount() - 1);
        if (mCurrentMessages.messages.size() >= 20) {
            misHaveCurrentHistory = true;
        } else {
            misHaveCurrentHistory = false;
        }
        if (mChatDownloaderListener != null)
            mChatDownloaderListener.onDownloadCompleted("", "", "");
    }

    /**
     * Closes the open chat, so later messages from that user count as unread.
     */
    public void discinnectChat() {
        mCurentConversationUid = null;
        mCurrentMessages.messages.clear();
        mConversationAdapter.notifyDataSetChanged();
    }

    /**
     * Requests the page older than the first message in the open chat, sending that message's sent
     * value as the timestamp. The open list must not be empty and the list view must be bound. The
     * flag is set to false first, so isHaveHistory reports false while the request is in flight.
     */
    public void loadMoreMessages() {
        misHaveCurrentHistory = false;
        MessagesRequestData requestData = new MessagesRequestData();
        requestData.userId = mCurentConversationUid;
        requestData.timestamp = mCurrentMessages.messages.get(0).sent;
        indexScroll = mChatListView.getFirstVisiblePosition();

        AppService.getMessagesBefore(mContext, requestData,
                new ResponseHandler<MessagesResponceData>(
                        MessagesResponceData.class) {
                    @Override
                    public void onFailure(BaseResponce responce) {
                        mChatListViewHeader.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onSuccess(MessagesResponceData responce) {
                        // An empty page means nothing older remains, so paging stops and the
                        // header row is hidden.
                        if (responce.messages.size() > 0) {
                            new DawnloadMoreMessagesTask().execute(responce.messages);

                            misHaveCurrentHistory = true;
                        } else {
                            misHaveCurrentHistory = false;
                            mChatListViewHeader.setVisibility(View.INVISIBLE);
                        }
                    }

                });

    }

    /**
     * Returns a new list in reverse order by inserting each element at index 0; the input list is
     * left unchanged. Example: [a, b, c] gives [c, b, a].
     */
    private ArrayList<MessageData> changeOrder(ArrayList<MessageData> messageData) {
        ArrayList<MessageData> list = new ArrayList<>();

        for (MessageData message : messageData) {
            list.add(0, message);
        }

        return list;
    }

    public String getCurrentChatUserName() {
        return chatUserName;
    }

    public String getCurrentChatUserId() {
        return mCurentConversationUid;
    }

    public int getCurrentMessagesCount() {
        return mCurrentMessages.messages.size();
    }

    /**
     * The removal is routed through an AsyncTask so the list changes happen in onPostExecute on
     * the main thread.
     */
    public void remooveConversation(String uID) {
        new RemoveConversationTask().execute(uID);

    }

    public Boolean isHaveHistory() {
        return misHaveCurrentHistory;
    }

    /**
     * Appends the stored conversations and messages to the current state without clearing it
     * first, and marks conversations as loaded so downloadConversations will not run again until
     * clearData.
     */
    public void loadHistoryFromCache() {
        UserProfileManager userProfileManager = UserProfileManager.getInstance(mContext);
        mConversations.addAll(userProfileManager.loadConversations());
        mMessages.putAll(userProfileManager.loadMessages());
        reloadUnreadMessagesCount();
        mConversationListView.setAdapter(mConversationAdapter);
        mConversationAdapter.notifyDataSetChanged();
        mIsHaveConversations = true;
    }

    /**
     * Stores both the conversation list and the message cache through the profile manager.
     */
    public void saveChatToChache() {
        UserProfileManager userProfileManager = UserProfileManager.getInstance(mContext);
        userProfileManager.saveConversations(mConversations);
        userProfileManager.saveMessages(mMessages, mConversations);
    }

    /**
     * Resets the loaded flag, so the next downloadConversations call fetches again, and empties
     * the conversation, cache and open-chat state.
     */
    public void clearData() {
        mIsHaveConversations = false;
        mConversations.clear();
        mConversationAdapter.notifyDataSetChanged();
        mMessages.clear();
        mCurrentMessages.messages.clear();
        mCurentConversationUid = null;
        conversationDownloaderList.clear();
    }

    /**
     * Moves the entry to the front by removing it and inserting it at 0. A conversation with no
     * avatar also gets a profile request, with loadMessages false so no history download follows.
     */
    private void addConversationToFirstPosition(ConversationData conversationData) {
        mConversations.remove(conversationData);
        mConversations.add(0, conversationData);

        if (conversationData.user.avatarUrl == null) {
            mProfileImageDownloaderList.add(new ProfileImageDownloader(conversationData.user.id, false));
        }
    }

    /**
     * Linear scan that returns the last index whose user id matches, or -1 when there is none.
     */
    private int getConversationNumberById(String userId) {
        int conNum = -1;
        for (int i = 0; i < mConversations.size(); i++) {
            if (mConversations.get(i).user.id.equals(userId))
                conNum = i;
        }

        return conNum;
    }

    /**
     * The id must be present in the list; a lookup result of -1 is passed straight to get.
     */
    public void unlockConversation(String uID) {
        mConversations.get(getConversationNumberById(uID)).isLocked = true;
        mConversationAdapter.notifyDataSetChanged();
    }

    public Boolean isHaveConversation() {
        return mIsHaveConversations;
    }

    /**
     * Sums the unread counts of all conversations, giving 0 when there are none, and pushes the
     * total to the listener if one is set.
     */
    private void reloadUnreadMessagesCount() {
        int unreadedMessages = 0;
        if (mConversations != null && mConversations.size() > 0) {
            for (ConversationData conversation : mConversations) {
                unreadedMessages += conversation.unreadedMessageCount;
            }
        }

        if (mUnreadedMessagesListener != null)
            mUnreadedMessagesListener.updateMessageCount(unreadedMessages);
    }

    public void setUnreadedMessagesListener(IOnChangeUnreadedMessagesListener listener) {
        mUnreadedMessagesListener = listener;
    }

    public void setChatDownloaderListener(IOnChatDownloaderListener chatDownloaderListener) {
        mChatDownloaderListener = chatDownloaderListener;
    }

    public void refreshChat() {
        mConversationAdapter.notifyDataSetChanged();
    }

    /**
     * Sets the open id without loading anything. When the last history download finishes,
     * onPostExecute opens this chat through connectToChat.
     */
    public void setChatBeforeLoading(String uID) {
        mCurentConversationUid = uID;
    }

    /**
     * Returns the live adapter list itself, so changes made by the caller reach the conversation
     * list view.
     */
    public ArrayList<ConversationData> getConversations() {
        return mConversations;
    }

    /**
     * Fetches one page of history for a single conversation; the constructor sends the request at
     * once. On failure it removes itself from the list, and on success it passes the page to
     * DawnloadConversationTask.
     */
    private class ConversationDownloader {
        ConversationData mConversationData;

        private ConversationDownloader(ConversationData data) {
            mConversationData = data;
            loadHistory();
        }

        private void loadHistory() {
            MessagesRequestData requestData = new MessagesRequestData();
            requestData.userId = mConversationData.user.id;
            // The literal "now" is sent in place of a message timestamp, unlike loadMoreMessages,
            // which sends the oldest message's sent value.
            requestData.timestamp = "now";

            AppService.getMessagesBefore(mContext, requestData,
                    new ResponseHandler<MessagesResponceData>(
                            MessagesResponceData.class) {
                        @Override
                        public void onFailure(BaseResponce responce) {
                            conversationDownloaderList.remove(ConversationDownloader.this);
                        }

                        @Override
                        public void onSuccess(MessagesResponceData responce) {
                            new DawnloadConversationTask(mConversationData.user.id).execute(responce.messages);
                        }
                    });
        }

        /**
         * Prepares a downloaded page off the main thread: it reverses the order and sets sender
         * types and grouping. Back on the main thread it merges the page into the cache and updates
         * the conversation's last message.
         */
        private class DawnloadConversationTask extends AsyncTask<ArrayList<MessageData>, Void, ArrayList<MessageData>> {
            private String conId;
            /**
             * Set in onPostExecute to the conversation whose user id matches conId.
             */
            private ConversationData conversationData;

            public DawnloadConversationTask(String conId) {
                this.conId = conId;
            }

            @Override
            protected ArrayList<MessageData> doInBackground(
                    ArrayList<MessageData>... params) {
                ArrayList<MessageData> messageData = params[0];
                messageData = changeOrder(messageData);
                // The oldest message always starts a run. An empty page has none.
                if (messageData.size() > 0) messageData.get(0).layoutType = MessageData.LAYOUT_HEADLINE;

                for (MessageData message : messageData) {
                    // A message from the conversation's user is theirs; any other sender is
                    // treated as the own user.
                    if (message.from.id.equals(mConversationData.user.id)) {
                        message.msgType = MessageData.MessageType.TheirMsg;
                    } else {
                        message.msgType = MessageData.MessageType.MyMsg;
                    }
                }

                // Walks pairs from oldest to newest, so each message is grouped against the one
                // before it.
                for (int i = 1; i < messageData.size(); i++) {
                    setMessageBackbround(messageData.get(i - 1), messageData.get(i));
                }

                return messageData;
            }

            @Override
            public void onPostExecute(ArrayList<MessageData> messageData) {
                // The last matching conversation wins.
                for (ConversationData conversationData : mConversations) {
                    if (conversationData.user.id.equals(conId)) {
                        this.conversationData = conversationData;
                    }
                }

                // With no cache list yet the page becomes the cache; otherwise the page goes in
                // front of what is cached, ahead of any messages that arrived meanwhile.
                if (mMessages.get(conId) == null) {
                    ConversationMessages conversationMessages = new ConversationMessages();
                    conversationMessages.messages = messageData;
                    mMessages.put(conId, conversationMessages);
                } else {
                    mMessages.get(conId).messages.addAll(0, messageData);
                }
                // After the reversal the final element is the newest message, which becomes the
                // conversation preview.
                // An empty page leaves the preview as it is.
                if (messageData.size() > 0) {
                    MessageData lastMessage = messageData.get(messageData.size() - 1);
                    conversationData.lastMessage = lastMessage.body;
                    conversationData.lastMessageDate = lastMessage.sent;
                }
                conversationDownloaderList.remove(ConversationDownloader.this);
                // When the last download finishes, conversations are marked as loaded and any chat
                // set earlier through setChatBeforeLoading is opened.
                if (conversationDownloaderList.size() == 0) {
                    mIsHaveConversations = true;
                    if (mCurentConversationUid != null) {
                        connectToChat(mCurentConversationUid, mContext);
                    }
                }
                mConversationAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Sends one message optimistically: it shows in the open chat at once and is then posted to
     * the chat endpoint. On success it takes the server's sent time, is filed in the cache, and
     * its conversation moves to the top; on failure it is removed again.
     */
    private class MessageSender {
        MessageData messageData;
        private String uId;
        public TextView startChating;
        private AsyncHttpClient asyncHttpClient;

        private MessageSender(String message, TextView startChat) {
            startChating = startChat;
            sendMessage(message);
        }

        private void sendMessage(String message) {
            // With no chat open, nothing is shown or sent.
            if (mCurentConversationUid == null || mCurentConversationUid.equals("")) {
                return;
            }

            SendMessageRequestData requestdata = new SendMessageRequestData();
            requestdata.body = message;
            requestdata.to = mCurentConversationUid;
            messageData = new MessageData();
            messageData.body = requestdata.body;
            messageData.msgType = MessageData.MessageType.MyMsg;

            addMessageToLastPosition(messageData);

            try {

                final String jsonString = requestdata.toJsonString();
                // The recipient is captured here so the reply is filed under this user even if
                // another chat is opened before it arrives.
                uId = requestdata.to;
                // The request body is the JSON form of the request data in UTF-8, with the token
                // carried in a header from AppService.wrapTokenToHeader.
                final HttpEntity entity = new StringEntity(jsonString, "UTF-8");
                asyncHttpClient = new AsyncHttpClient();
                asyncHttpClient.setTimeout(ServiceConstans.timeout);
                asyncHttpClient.post(mContext, ServiceConstans.basePath + ServiceConstans.actionChat,
                        AppService.wrapTokenToHeader(requestdata.token), entity,
                        ServiceConstans.requestContentType, new TextHttpResponseHandler() {

                            @Override
                            public void onSuccess(int statusCode, Header[] headers,
                                                  String responseString) {
                                mIsHaveConversations = true;
                                startChating.setVisibility(View.GONE);
                                try {
                                    // Reads the sent field of the reply; if parsing fails, the
                                    // message keeps the date it was given when it was shown.
                                    JSONObject responseJson = new JSONObject(responseString);
                                    messageData.setDate(responseJson.getString("sent"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                int newMessageConversationNumber = getConversationNumberById(uId);

                                // A recipient with no conversation gets a stub entry and a profile
                                // request with loadMessages true, which leads to a history
                                // download for that user.
                                if (newMessageConversationNumber == -1) {
                                    ConversationData newConversationData = new ConversationData();
                                    newConversationData.user = new UserChatData();
                                    mConversations.add(newConversationData);
                                    messageData.bgType = MessageData.BackroundType.Full;
                                    messageData.layoutType = MessageData.LAYOUT_HEADLINE;
                                    mMessages.put(uId, new ConversationMessages());
                                    newMessageConversationNumber = mConversations.size() - 1;
                                    mProfileImageDownloaderList.add(new ProfileImageDownloader(uId, true));
                                    mChatAdapter.notifyDataSetChanged();
                                } else {
                                    // A conversation whose history is not cached yet starts its
                                    // cache with this message.
                                    if (mMessages.get(uId) == null) mMessages.put(uId, new ConversationMessages());
                                    mMessages.get(uId).messages.add(messageData);
                                }

                                // The stub or existing entry is filled in, taking the name of
                                // whichever chat is open when the reply arrives.
                                mConversations.get(newMessageConversationNumber).lastMessage = messageData.body;
                                mConversations.get(newMessageConversationNumber).lastMessageDate = messageData.sent;
                                mConversations.get(newMessageConversationNumber).user.id = uId;
                                mConversations.get(newMessageConversationNumber).user.firstName = chatUserName;
                                addConversationToFirstPosition(mConversations.get(newMessageConversationNumber));
                                messageSenderList.remove(MessageSender.this);
                                mChatAdapter.notifyDataSetChanged();
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers,
                                                  String responseString,
                                                  Throwable throwable) {
                                // The shown message is withdrawn and its run regrouped.
                                removeMessage(uId, messageData);
                                messageSenderList.remove(MessageSender.this);
                                mChatAdapter.notifyDataSetChanged();
                            }
                        });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Appends a new own message to the open chat. With earlier messages, it copies the last
         * one's date and is grouped with it; with none, the null neighbour makes it a Full
         * headline.
         */
        private void addMessageToLastPosition(MessageData message) {
            MessageData previousMessage = null;
            if (mCurrentMessages.messages.size() > 0) {
                previousMessage = mCurrentMessages.messages.get(mCurrentMessages.messages.size() - 1);
                message.date = previousMessage.date;
                setMessageBackbround(previousMessage, message);
            }

            setMessageBackbround(previousMessage, message);
            mCurrentMessages.messages.add(message);
            mChatAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Fetches one user's profile; the constructor sends the request at once. On success the
     * matching conversation gets its lock flag and avatar, the chat adapter's avatar is updated if
     * that chat is open, and with loadMessages set a history download starts. On failure the
     * conversation is removed.
     */
    private class ProfileImageDownloader {
        private String uId;
        private Boolean mLoadMessages;

        private ProfileImageDownloader(String uID, Boolean loadMessages) {
            uId = uID;
            mLoadMessages = loadMessages;
            loadImageForProfile();
        }

        private void loadImageForProfile() {
            ImageLoader.getInstance().clearMemoryCache();
            UserRequestData userRequestData = new UserRequestData();
            userRequestData.userId = uId;

            AppService.getUserById(mContext, userRequestData, new ResponseHandler<GetUserResponceData>(
                    GetUserResponceData.class) {

                @Override
                public void onSuccess(GetUserResponceData responce) {
                    for (ConversationData conversationData : mConversations) {
                        if (conversationData.user.id.equals(responce.profile.id)) {
                            conversationData.isLocked = responce.profile.linked;
                            conversationData.user.avatarUrl = responce.profile.picture;
                            if (conversationData.user.id.equals(mCurentConversationUid))
                                mChatAdapter.setAvatarUrl(responce.profile.picture);
                            mProfileImageDownloaderList.remove(ProfileImageDownloader.this);
                            if (mLoadMessages) {
                                conversationDownloaderList.add(new ConversationDownloader(conversationData));
                            }
                            // Stops after the first matching conversation.
                            break;
                        }
                    }
                }

                @Override
                public void onFailure(BaseResponce responce) {
                    remooveConversation(uId);
                    mProfileImageDownloaderList.remove(ProfileImageDownloader.this);
                }
            });
        }
    }

    /**
     * Prepares a page of older messages for the open chat off the main thread and joins its newest
     * message to the first message already in the open chat. It expects a non-empty page and a
     * cache of at least two messages for the open user.
     */
    private class DawnloadMoreMessagesTask extends AsyncTask<ArrayList<MessageData>, Void, ArrayList<MessageData>> {

        public DawnloadMoreMessagesTask() {

        }

        @Override
        protected ArrayList<MessageData> doInBackground(
                ArrayList<MessageData>... params) {
            ArrayList<MessageData> messageData = params[0];
            messageData = changeOrder(messageData);

            messageData.get(0).layoutType = MessageData.LAYOUT_HEADLINE;

            for (MessageData message : messageData) {
                if (message.from.id.equals(mCurentConversationUid)) {
                    message.msgType = MessageData.MessageType.TheirMsg;
                } else {
                    message.msgType = MessageData.MessageType.MyMsg;
                }
            }

            for (int i = 1; i < messageData.size(); i++) {
                setMessageBackbround(messageData.get(i - 1), messageData.get(i));
            }

            // Joins the page to the cache across the boundary. The page's newest message comes
            // just before the cache's first one; if both have the same sender type, the page
            // message becomes Top when it is a headline and Center otherwise, and the cache's
            // first message becomes a continuation, Center if the second shares its type and
            // Bottom if not. Example: page ends with an own headline and the cache starts own,
            // own: the page message becomes Top and the first cached message Center.
            MessageData lastMessage = messageData.get(messageData.size() - 1);
            MessageData firstMessage = mMessages.get(mCurentConversationUid).messages.get(0);
            MessageData secondMessage = mMessages.get(mCurentConversationUid).messages.get(1);

            if (lastMessage.msgType == firstMessage.msgType) {
                if (lastMessage.layoutType == MessageData.LAYOUT_HEADLINE) {
                    lastMessage.bgType = MessageData.BackroundType.Top;
                } else {
                    lastMessage.bgType = MessageData.BackroundType.Center;
                }
                firstMessage.layoutType = MessageData.LAYOUT_TEXT;
                if (firstMessage.msgType == secondMessage.msgType) {
                    firstMessage.bgType = MessageData.BackroundType.Center;
                } else {
                    firstMessage.bgType = MessageData.BackroundType.Bottom;
                }
            }

            return messageData;
        }

        @Override
        public void onPostExecute(ArrayList<MessageData> messageData) {
            // The lists are shared with the main thread and the chat adapter, so the page is put in
            // front of them here.
            mMessages.get(mCurentConversationUid).messages.addAll(0, messageData);
            mCurrentMessages.messages.addAll(0, messageData);
            if (misHaveCurrentHistory) {
                mChatListView.removeHeaderView(mChatListViewHeader);
            } else {
                mChatListViewHeader.setVisibility(View.INVISIBLE);
            }
            // Restores the scroll position moved by the rows that were put in front.
            mChatListView.setSelectionFromTop(indexScroll + messageData.size(), 0);

            mChatAdapter.notifyDataSetChanged();
        }

    }

    /**
     * The background step only passes the id through; the work is done in onPostExecute.
     */
    private class RemoveConversationTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            return params[0];
        }

        // The list is the conversation adapter's, so the entries are removed on the main thread.
        @Override
        protected void onPostExecute(String uId) {
            super.onPostExecute(uId);
            // Iterates backwards so removals do not skip entries; every conversation with this id
            // is removed, then its cache entry, and the unread total is recomputed.
            for (int i = mConversations.size() - 1; i >= 0; i--) {
                if (mConversations.get(i).user.id.equals(uId)) {
                    mConversations.remove(i);
                }
            }

            mMessages.remove(uId);
            reloadUnreadMessagesCount();
            mConversationAdapter.notifyDataSetChanged();
        }

    }
}
