package com.ralnerex.sdk.control;

import android.location.Location;

import com.ralnerex.android.persist.ChatMessageCursor;
import com.ralnerex.sdk.Action;
import com.ralnerex.sdk.ActionFactory;
import com.ralnerex.sdk.ActionType;
import com.ralnerex.sdk.Client;
import com.ralnerex.sdk.ServiceLocator;
import com.ralnerex.sdk.events.ChatEvent;
import com.ralnerex.sdk.events.ContactEvent;
import com.ralnerex.sdk.events.Event;
import com.ralnerex.sdk.events.GroupChatEvent;
import com.ralnerex.sdk.events2.Filter2;
import com.ralnerex.sdk.media.MediaCache;
import com.ralnerex.sdk.model.ChatMessage;
import com.ralnerex.sdk.model.Contact;
import com.ralnerex.sdk.model.ContactField;
import com.ralnerex.sdk.model.ForwardedContact;
import com.ralnerex.sdk.model.ForwardedContactChatMessage;
import com.ralnerex.sdk.model.GroupChat;
import com.ralnerex.sdk.model.LocationChatMessage;
import com.ralnerex.sdk.model.MediaChatMessage;
import com.ralnerex.sdk.model.Sticker;
import com.ralnerex.sdk.model.StickerChatMessage;
import com.ralnerex.sdk.model.Timestamped;
import com.ralnerex.sdk.model.store.ChatStore;
import com.ralnerex.sdk.model.store.SessionProvider;
import com.ralnerex.sdk.network.ApiEndpoint;
import com.ralnerex.sdk.network.ApiEndpointBuilder;
import com.ralnerex.sdk.network.ConnectionStatus;
import com.ralnerex.util.Digest;
import com.ralnerex.util.Log2;
import com.ralnerex.util.ProgressListener;
import com.ralnerex.util.RingBuffer;
import com.ralnerex.util.StringUtils;
import com.ralnerex.util.TaskExecutor;
import com.ralnerex.util.ThrottledTaskQueue;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.Vector;

/**
 * Control for dealing with conversations and chat messages.
 */
public class ChatControl extends ClientBoundModel<ChatEventListener, ChatEvent> implements ContactEventListener {

    private static final String LOG_TAG = "ChatControl";

    private static final int SLOW_SENDING_FREQ_MILLIS = 5000;  // check every five seconds

    /**
     * Only used as the initial capacity of pendingConversationIds; a Vector grows past it, so this
     * is no upper bound.
     */
    private static final int OUTGOING_QUEUE_MAX_SIZE = 3;

    /**
     * API to retrieve the session url for REST
     */
    static final ApiEndpoint sessionUrlRequest = new ApiEndpointBuilder("anonymous/session_url.json",
            "ralnerex.restfulservices.url", "GET").setApiVersion("8").build();

    /**
     * True while sending is temporarily paused.
     */
    volatile boolean sendingPaused = false;

    /**
     * Time of the last send request, or zero once sending was resumed.
     */
    long sendingTimestamp;

    private final MediaUploadListener listener = new MediaUploadListener2(this);

    final ChatStore messageStore;
    private final ThrottledTaskQueue taskRunner;
    /**
     * outgoingQueue and sentTimestamps are only changed together while holding the outgoingQueue
     * lock.
     */
    final RingBuffer outgoingQueue;
    final Hashtable<Object, Long> sentTimestamps;
    /**
     * Media requests waiting for their upload, keyed by message id.
     */
    final Hashtable<String, Action> requestsById;
    /**
     * Group id to conversation id, filled by storeGroupChat.
     */
    private final Hashtable<String, String> groupTopics;
    /**
     * Group ids with an outstanding conversation_info request; guarded by its own monitor.
     */
    private final Hashtable<String, String> pendingGroupInfo;
    final Vector<String> pendingConversationIds;
    private final Timer timer;

    public ChatControl() {
        messageStore = ServiceLocator.getService().getMessageStore();

        taskRunner = new ThrottledTaskQueue(new BatchUpdateListener2(this));

        outgoingQueue = new RingBuffer();
        sentTimestamps = new Hashtable<Object, Long>();
        requestsById = new Hashtable<String, Action>();

        groupTopics = new Hashtable<String, String>();
        pendingGroupInfo = new Hashtable<String, String>();

        pendingConversationIds = new Vector<String>(OUTGOING_QUEUE_MAX_SIZE);

        // schedule periodic tasks: one every minute, one every five seconds

        timer = new Timer();
        // First run after one minute, then every minute; the watchdog below runs every five
        // seconds. Both share this single Timer thread.
        timer.schedule(new MessageTimeoutTask(this), 60000, 60000);
        timer.schedule(new SlowSendingWatchdog(this), SLOW_SENDING_FREQ_MILLIS, SLOW_SENDING_FREQ_MILLIS);
    }

    protected void onChatEvent(ChatEvent aevent) {
        // subclasses implement if they want to receive the event before it is delivered to listeners
    }

    @Override
    public final void dispatchEvent(ChatEvent aevent) {
        // Subclasses see the event before any registered listener does.
        onChatEvent(aevent);
        super.dispatchEvent(aevent);
    }

    /**
     * Sets client property.
     *
     * @param client
     */
    @Override
    public final void setClient(Client client) {
        // Compared by reference: passing the current client again does not rebind the message
        // store.
        if (getClient() != client) {
            super.setClient(client);
            messageStore.attach(client);
        }
    }

    public final MediaUploadListener getListener() {
        return listener;
    }

    public final ChatStore getMessageStore() {
        return messageStore;
    }

    public final boolean isSendingPaused() {
        return sendingPaused;
    }

    /**
     * Sets the send timestamp when a new message is sent or one is removed
     * from the waiting list.
     * 
     * @param timestamp
     */
    void updateLastSendTime(long timestamp) {
        // We can reset the flag if this is called when we're paused,
        // in which case the timestamp will be zero
        if (sendingPaused && timestamp == 0) {
            dispatchEvent(new ChatEvent(ChatEvent.Type.MESSAGE_SENDING_RESUMED));
            sendingPaused = false;
        }
        // We synchronise all sent timestamp updates.
        synchronized (this) {
            sendingTimestamp = timestamp;
        }
    }

    /**
     * Generates a random message id.
     *
     * @return generated id
     */
    public static String generateId() {
        // Eight random characters; uniqueness against existing ids is not checked.
        return Digest.randomString(8);
    }

    /**
     * Queues a batch update.
     */
    private void postTask(Runnable updateTask, Runnable fallback) {
        // Both runnables go to the throttled queue, which decides which of the two is run.
        taskRunner.postOrDefer(updateTask, fallback);
    }

    /**
     * Queues a batch update.
     */
    private void postTask(Runnable updateTask) {
        taskRunner.post(updateTask);
    }

    /**
     * Adds a pending message and fires a notification event
     *
     * @param message message to be added
     */
    public final void addPendingMessage(ChatMessage message) {
    	if(message != null) {
    	    // Listeners are told about the pending message before its storage task is queued. Null
    	    // messages are dropped silently.
    	    dispatchEvent(new ChatEvent(ChatEvent.Type.CHATMESSAGE_ADDED_PENDING, message));
            AddOrUpdateMessageTask addOrUpdateMessageTask = new AddOrUpdateMessageTask(ChatControl.this, message);
            postTask(addOrUpdateMessageTask, new StoreMessageTask(ChatControl.this, message));
    	}
    }

    /**
     * Stores a received or echoed message and fires CHATMESSAGE_ADDED, or CHATMESSAGE_UPDATED
     * when the store already held it.
     *
     * @param message message to be stored
     */
    public final void saveMessage(ChatMessage message) {
        postTask(new AddOrUpdateMessageTask(ChatControl.this, message), new StoreMessageTask(ChatControl.this, message));
    }

    /**
     * Update pending messages of conversation from last message id to current message id
     * and mark them as read confirmed.
     *
     * @param conversationId
     * @param messageId
     */
    public final void confirmConversationRead(String conversationId, String messageId) {
        postTask(new MessageUpdateCheckTask(this, conversationId, messageId),
                 new MessageUpdateTask(this, conversationId, messageId));
    }

    /**
     * Updates the status of the given message.
     *
     * @param messageId
     * @param status
     */
    public final void updateMessageStatus(String messageId, int status) {
        postTask(new MessageStatusUpdateCheckTask(this, messageId, status),
                 new MessageStatusUpdateTask(this, messageId, status));
    }

    /**
     * Queues a task clearing the pending message tasks.
     */
    public final void cancelPendingTasks() {
        taskRunner.post(new ClearMessagesTask(this));
    }

    /**
     * Queues the removal of the messages stored for the given id.
     *
     * @param conversationId
     */
    public final void deleteConversation(String conversationId) {
        if (conversationId != null) {
            // Called with a conversation id and with a message id: both removals run.
            postTask(new RemoveMessageTask(this, conversationId), new ChatDeleteTask(this, conversationId));
            postTask(new ContactRemoveTask(this, conversationId));
        }
    }

    /**
     * Sends a batch read notification for the unread messages of the given contact.
     */
    public final void confirmBatchRead2(String contactId) {
        Log2.debug(LOG_TAG, "confirmBatchRead() for contactId == " + contactId);
        if (contactId != null) {
            Log2.debug(LOG_TAG, "confirmBatchRead() :: executing query");
            Vector<String> messageIds = messageStore.getPendingMessageIds(contactId);
            Log2.debug(LOG_TAG, "confirmBatchRead() :: query result size == " + messageIds.size());
            // With no unread messages nothing is marked and no request is sent.
            if (!messageIds.isEmpty()) {
                // Local statuses are set to read before the server request is sent, not after it
                // succeeds.
                markConversationMessagesAsRead2(contactId, messageIds);
                @SuppressWarnings("unchecked")
                Hashtable<String, Object> arguments = new Hashtable<String, Object>();
                arguments.put("e_user", contactId);
                // One id goes out as e_msgid with readMessage; two or more are comma-joined into
                // e_msgids with readMessages, e.g. ids a and b give "a,b".
                if (messageIds.size() > 1) {
                    arguments.put("e_msgids", StringUtils.join(',', messageIds));
                } else {
                    arguments.put("e_msgid", messageIds.firstElement());
                }
                ActionFactory.getInstance();
                Action request = ActionFactory.createAction(messageIds.size() > 1 ? ActionType.readMessages : ActionType.readMessage, arguments);
                request.setCallback(new BatchReadCallback(ChatControl.this, contactId, messageIds));
                getClient().sendMessage(request);
            }
        }
    }

    /**
     * Send a read notification to a contact about specific ChatMessage.
     * @param message ChatMessage to be confirmed as read.
     */
    public final void sendReadReceipt(ChatMessage message) {
        // Messages without a sender are skipped entirely, including the local status update.
        if (message.getFrom() != null) {
            // status 1: read
            message.setStatus(1);
            updateMessageStatus(message.getId(),  message.getStatus());
            @SuppressWarnings("unchecked")
            Hashtable<String, Object> arguments = new Hashtable<String, Object>();
            arguments.put("e_user", message.getFrom());
            arguments.put("e_msgid", message.getId());
            ActionFactory.getInstance();
            Action request = ActionFactory.createAction(ActionType.readMessage, arguments);
            request.setCallback(new ReloadOnSuccessCallback(ChatControl.this, message));
            getClient().sendMessage(request);
        }
    }

    /**
     * Marks the given messages of contactId as read.
     *
     * @param msgIds
     */
    protected void markConversationMessagesAsRead2(String contactId, Vector<String> msgIds) {
        Log2.debug(LOG_TAG, "markConversationMessagesAsRead() called with contactId: " + contactId + ", msgIds.size: " + (msgIds == null ? 0 : msgIds.size()));
        markMessagesWithStatus(msgIds, 1);
    }

    /**
     * Marks the given messages of contactId as read-confirmed.
     *
     * @param msgIds
     */
    protected void markConversationMessagesAsReadConfirmed2(String contactId, Vector<String> msgIds) {
        Log2.debug(LOG_TAG, "markConversationMessagesAsReadConfirmed() called with contactId: " + contactId + ", msgIds.size: " + (msgIds == null ? 0 : msgIds.size()));
        // Status 4 is read-confirmed, versus status 1 for read.
        markMessagesWithStatus(msgIds, 4);
    }

    /**
     * Marks all messages identified by the ids contained in a vector with a given status.
     *
     * @param msgIds MessageIds to be updated.
     * @param status Target status.
     */
    private void markMessagesWithStatus(Vector<String> msgIds, int status) {
        // msgIds must be non-null here. Each id gets its own queued status update.
        for (String messageId : msgIds) {
            updateMessageStatus(messageId, status);
        }
    }

    /**
     * Delete all messages on a conversation and drop the group's conversation reference.
     *
     * @param contactId contactId of the contact whose conversation was cleared.
     */
    public final void clearGroupConversationId(String contactId) {
        if (contactId != null) {
            postTask(new ChatMessageRemovedTask(ChatControl.this, contactId),
                    new ChatDeleteTask(ChatControl.this, contactId));

            // remove conversation

            ContactControl netCtl = getClient().getNetworkController();
            Contact contact = netCtl.getContact(contactId);
            // Only a group chat that still has a conversation gets its reference cleared; the
            // contact is re-added so the cleared property is stored.
            if (contact != null && contact.isGroupChat() && contact.getProperty(ContactField.LAST_CONVERSATION) != null) {
                // remove conversationId reference
                // if contact was a group chat and had a conversation

                contact.setProperty(ContactField.LAST_CONVERSATION, null);
                netCtl.addContact(contact);
            }
        }
    }

    /**
     * Resends the pending messages to the list of participants
     * associated to the conversation until a given timestamp.
     *
     * @param conversationId
     * @param timestamp timestamp to resend messages up to
     */
    public final synchronized void resendPendingMessages(String conversationId, long timestamp, MediaProviderFactory mediaFactory, ProgressListener resendListener) {
        ChatStore messageStore = this.messageStore;
        // Pending rows are copied into memory and the cursor is closed before they are removed
        // from the store. Each resend below goes back through addPendingMessage, so the store ends
        // up holding fresh pending copies rather than the rows read here.
        SessionProvider chatQueries = messageStore.getMessagesSince(conversationId, timestamp);
        Vector<ChatMessage> messages = new Vector<ChatMessage>();
        while (chatQueries.moveToNext()) {
            messages.addElement(chatQueries.getChatMessage());
        }
        chatQueries.close();
        messageStore.clearMessagesSince(conversationId, timestamp);

        for (int i = 0; i < messages.size(); i++) {
            ChatMessage message = messages.elementAt(i);
            Log2.debug(LOG_TAG, " ====== RESENDING ===== " + message);
            // we might have media
            resendMessage(message, mediaFactory, resendListener);
        }
    }

    public final void resendMessage(ChatMessage message, MediaProviderFactory mediaFactory, ProgressListener resendListener) {
        if (message instanceof MediaChatMessage) {
            MediaChatMessage media = (MediaChatMessage) message;
            if (media.getMediaUrl() != null) {
                // For every message built in this class the note holds the conversation id, so
                // getNote() is passed where a conversation id is expected.
                sendMediaMessage(media.getNote(),  media.getId(), media.getTo(), media.getMessage(), media.getMediaUrl(),
                        media.getContentType(), media.getMediaType(), media.getFileSize());
            } else if (mediaFactory != null){
                MediaCache dp = mediaFactory.getDataProvider(message);
                if (dp != null) {
                    resendRequest(media.getNote(), media.getId(), media.getTo(), dp, resendListener);
                } else {
                    Log2.info(LOG_TAG, "Cannot resend " + message);
                    // A media message with no URL and no data provider is only stored as pending
                    // again; nothing is sent for it.
                    addPendingMessage(message);
                }
            } else {
                Log2.info(LOG_TAG, "Cannot resend " + message);
                addPendingMessage(message);
            }
        } else if (message instanceof LocationChatMessage) {
            LocationChatMessage location = (LocationChatMessage) message;
            // The internal variant takes the message id first and the conversation id second.
            sendLocationMessageInternal(message.getId(), location.getNote(), location.getTo(), location.getMessage(), location.getLocation());
        } else if (message instanceof StickerChatMessage) {
        	StickerChatMessage stickerMessage = (StickerChatMessage) message;
        	// Stickers are resent through sendStickerMessage, which always generates a new id, so
        	// a resent sticker does not keep its original message id.
        	sendStickerMessage(message.getNote(), message.getTo(), stickerMessage.getSticker());
        } else {
            sendTextMessageInternal(message.getId(), message.getNote(), message.getTo(), message.getMessage());
        }
    }

    public final void setDisappearingMode(String contactId, boolean on) {
        // only sent while connected
        if (getClient().getConnectionStatus() == ConnectionStatus.CONNECTED) {
            Hashtable<String, Object> args = new Hashtable<String, Object>();
            args.put("e_user", contactId);
            args.put("e_ttl", String.valueOf(30));
            args.put("e_mode", on ? "on" : "off");
            ActionFactory.getInstance();
            Action action = ActionFactory.createAction(ActionType.typing, args);
            action.setCallback(new TypingIndicatorCallback(ChatControl.this));
            getClient().sendMessage(action);
        }
    }

    /**
     * Requests upload anew for a chat message using a given MediaCache as the source.
     *
     * @param conversationId Associated conversationId.
     * @param msgId Original message id, if known.
     * @param contactId Target contactId
     * @param mediaCache MediaCache containing source data.
     * @param resendListener Resume listener.
     */
    public final void resendRequest(String conversationId, String msgId, String contactId, MediaCache mediaCache, ProgressListener resendListener) {
        if (msgId == null) {
            msgId = generateId();
        }

        if (resendListener != null) {
            // onStart is called before the request is built and before the upload begins.
            resendListener.onStart(msgId);
        }

        // background media upload
        
        Action request = createMediaRequest(conversationId, mediaCache.getName(), contactId, msgId, null,
                mediaCache.getFileName(), mediaCache.getCapacity(), mediaCache.getSize());
        // The media request is not sent here; it is kept in requestsById under msgId while the
        // status control uploads the data. A pending message has already been added by
        // createMediaRequest.
        requestsById.put(msgId, request);

        getClient().getStatusControl().upload(msgId, mediaCache, getClient().getSession(), resendListener);
    }

    public final void sendMediaMessage(String conversationId, String msgId, String to, String content, String mediaUrl, String contentType, int mediaType, long size) {
        // caller can specify msgId for re-send operations
        if (msgId == null) {
            msgId = generateId();
        }
        Action request = createMediaRequest(conversationId, content, to, msgId, mediaUrl, contentType, mediaType, size);

        // The URL is set both on the pending message and as e_mediaurl on the request.
        request.setParameter("e_mediaurl", mediaUrl);
        sendRequest(request);
    }

    private Action createMediaRequest(String conversationId, String content, String to, String msgId, String url, String contentType, int mediaType, long size) {
    	MediaChatMessage mediaChatMessage = new MediaChatMessage(content, getClient().getServerTime(), msgId, null, to, mediaType, url, contentType, 2);
    	
        mediaChatMessage.setNote(conversationId);
        addPendingMessage(mediaChatMessage);

        // make request instance
        @SuppressWarnings("unchecked")
        Hashtable<String, Object> arguments = new Hashtable<String, Object>();
        arguments.put("e_message", content);
        arguments.put("e_user", to);
        arguments.put("e_msgid", msgId);
        arguments.put("e_contenttype", contentType);
        if (conversationId != null) {
            arguments.put("e_conversationid", conversationId);
        }
        // A size of zero or less leaves e_filesize out.
        if (size > 0) {
            arguments.put("e_filesize", String.valueOf(size));
        }
        ActionFactory.getInstance();
        Action request = ActionFactory.createAction(ActionType.sendMedia, arguments);
        return request;
    }

    void sendRequest(Action request) {
        // The send time is recorded before the request goes out. Queue entry and timestamp are
        // added together under the outgoingQueue lock, the same lock cancelMessage holds when
        // removing both.
        request.setCallback(new SendMessageListener(ChatControl.this));
        updateLastSendTime(System.currentTimeMillis());
        getClient().sendMessage(request);
        synchronized (outgoingQueue) {
            outgoingQueue.addLast(request);
            // Keyed by the message id, not by the correlation id.
            sentTimestamps.put(request.getParameter("e_msgid"), System.currentTimeMillis());
        }
    }

    public final String createGroupChat(String groupName, String topic, Vector<String> participants, boolean isFavorite) {
        @SuppressWarnings("unchecked")
        Hashtable<String, Object> params = new Hashtable<String, Object>();
        params.put("e_topic", topic);
        final GroupChat.Type type = GroupChat.Type.TOPIC;
        Hashtable<String, Object> arguments = params != null ? params : new Hashtable<String, Object>();
        arguments.put("e_groupname", groupName);
        // Groups are always created hidden and as TOPIC type; the returned correlation id
        // identifies this request.
        arguments.put("e_hidden", String.valueOf(true));
        arguments.put("e_participants", StringUtils.join(',', participants));
        arguments.put("e_type", type.name());
        ActionFactory.getInstance();
        Action request = ActionFactory.createAction(ActionType.createGroupConversation, arguments);
        request.setCallback(new CreateGroupListener(ChatControl.this, groupName, isFavorite));
        getClient().sendMessage(request);
        return request.getCorrelationId();
    }

    public final void updateGroupChat(String groupId, GroupChat.Type type, String topic) {
        @SuppressWarnings("unchecked")
        Hashtable<String, Object> arguments = new Hashtable<String, Object>();
        arguments.put("e_groupid", groupId);
        arguments.put("e_type", type.name());
        arguments.put("e_topic", topic);
        ActionFactory.getInstance();
        Action request = ActionFactory.createAction(ActionType.addConversation, arguments);
        request.setCallback(new AddConversationListener(ChatControl.this, groupId));
        getClient().sendMessage(request);
    }

    /**
     * Stores information for a new GroupChat.
     *
     * @param chat GroupChat to be stored.
     * @param groupName
     */
    public final void storeGroupChat(GroupChat chat, String groupName) {
        if (chat != null) {
            // store conversation id and add pending task
            synchronized (pendingGroupInfo) {
                // The conversation id is stored before the pending mark is dropped, so a later
                // requestConversationInfo finds the group through groupTopics instead of
                // requesting it again.
                groupTopics.put(chat.getGroupId(), chat.getConversationId());
                pendingGroupInfo.remove(chat.getGroupId());
            }
            NewGroupConversationTask newGroupConversationTask = new NewGroupConversationTask(ChatControl.this, chat, groupName);
            // The same task serves as both the task and its fallback.
            postTask(newGroupConversationTask, newGroupConversationTask);
        }
    }

    public final String addGroupParticipants(String groupId, Vector<String> usernames) {
        String correlationId = null;

        // lookup conversation id for the group to add participants
        ContactControl networkController = getClient().getNetworkController();
        Contact contact = networkController.getContact(groupId);
        String conversationId = null;
        if (contact != null && contact.isGroupChat()) {
            conversationId = (String) contact.getProperty(ContactField.LAST_CONVERSATION);
        }

        // usernames must be non-null. Without a conversation id or with no usernames, a failure
        // event is dispatched and null is returned.
        if (conversationId != null && !usernames.isEmpty()) {
            Hashtable<String, Object> arguments = new Hashtable<String, Object>();
            arguments.put("e_groupid", groupId);
            arguments.put("e_conversationid", conversationId);
            arguments.put("e_participants", StringUtils.join(',', usernames));
            ActionFactory.getInstance();
            Action request = ActionFactory.createAction(ActionType.addParticipants, arguments);
            request.setCallback(new AddParticipantsListener(ChatControl.this, groupId, request, conversationId));
            getClient().sendMessage(request);
            correlationId = request.getCorrelationId();
        } else {
            dispatchEvent(new GroupChatEvent(ChatEvent.Type.ACTION_ADD_PARTICIPANTS_FAIL,
                    groupId, conversationId));
        }

        return correlationId;
    }

    public final void leaveGroupChat(String groupId) {
        // lookup conversation id for the group to leave
        ContactControl networkController = getClient().getNetworkController();
        Contact contact = networkController.getContact(groupId);
        String conversationId = null;
        if (contact != null && contact.isGroupChat()) {
            conversationId = (String) contact.getProperty(ContactField.LAST_CONVERSATION);
        }

        // When no conversation id is cached, the group chat is looked up in the message store,
        // which writes its id onto the contact, and the contact is re-added. The found id is then
        // used for this call as well.
        if (conversationId == null) {
            GroupChat groupChat = findGroupChatForContact(contact);
            if (groupChat != null) {
                conversationId = groupChat.getConversationId();
                networkController.addContact(contact);
            }
        }

        // Archived groups always take the failure branch.
        if (conversationId != null && !contact.isArchived()) {
            Hashtable<String, Object> arguments = new Hashtable<String, Object>();
            arguments.put("e_groupid", groupId);
            arguments.put("e_conversationid", conversationId);
            ActionFactory.getInstance();
            Action request = ActionFactory.createAction(ActionType.leaveConversation, arguments);
            request.setCallback(new LeaveConversationListener(ChatControl.this, groupId, conversationId));
            getClient().sendMessage(request);
        } else {
            dispatchEvent(new GroupChatEvent(ChatEvent.Type.ACTION_LEAVE_CONVERSATION_FAIL,
                    groupId, conversationId));
        }
    }

    /**
     * Looks up a group chat with the given groupId.
     *
     * @param groupId
     * @return looked up group chat or null if not found.
     */
    public final GroupChat getGroupChat(String groupId) {
        ContactControl networkController = getClient().getNetworkController();
        // Unlike leaveGroupChat and addGroupParticipants, this uses loadContact rather than
        // getContact.
        Contact contact = networkController.loadContact(groupId);
        String conversationId = null;
        if (contact != null && contact.isGroupChat()) {
            conversationId = (String) contact.getProperty(ContactField.LAST_CONVERSATION);
        }
        return conversationId == null ? findGroupChatForContact(contact) : getGroupChatById(conversationId);
    }

    /**
     * Looks up a group chat with the specified conversation id.
     *
     * @param id
     * @return looked up group or null if invalid id and/or group chat not found.
     */
    public final GroupChat getGroupChatById(String id) {
        return messageStore.getGroupChatByConversationId(id);
    }

    private GroupChat findGroupChatForContact(Contact contact) {
        GroupChat groupChat = null;
        if (contact != null) {
            groupChat = messageStore.getGroupChat(contact.getContactId());
            if (groupChat != null) {
                // Side effect: the found conversation id is cached on the contact object, which is
                // not saved here.
                contact.setProperty(ContactField.LAST_CONVERSATION, groupChat.getConversationId());
            }
        }
        return groupChat;
    }

    /**
     * Updates the conversation participants according to the participant update event
     * received from the server.
     *
     * @param conversationId
     * @param displayName Display name of the conversation.
     * @param participants
     * @param timestamp
     * @param isJoin
     */
    public final void updateGroupConversationParticipants(String groupId, String conversationId, String displayName, Vector participants, long timestamp, boolean isJoin) {
        Log2.debug(LOG_TAG, "updateGroupConversationParticipants called!  conversationId: " + conversationId + ", participants: " + participants + ", join: " + isJoin);

        // Updates without a conversation id are dropped.
        if (conversationId != null) {
            postTask(new ParticipantUpdateTask(this, isJoin, groupId, conversationId, displayName, participants, timestamp));
        }
    }

    /**
     * Handles the DistributionListLeave event.
     *
     * @param isJoin
     * @param contactId
     * @param timestamp
     */
    public final void handleDistributionListLeave(boolean isJoin, String contactId, long timestamp) {
        Log2.debug(LOG_TAG, "handleLeaveFromDistributionList called!  contactId: " + contactId + ", timestamp: " + timestamp);

        if (contactId != null) {
            postTask(new DistributionListUpdateTask(this, isJoin, contactId, timestamp));
        }
    }

    /**
     * Submits a conversation url task for the given contact.
     *
     * @param contactId
     * @param displayName
     */
    public final void postContactUpdate(String contactId, String displayName) {
        // Runs on the shared TaskExecutor, not on the throttled message queue.
        TaskExecutor.getInstance().submit(
                new AnonymousConversationUrlTask(this, contactId, displayName));
    }

    public final void requestGroupConversationInfo(String contactId) {
        Contact groupContact = getClient().getNetworkController().loadContact(contactId);
        if (groupContact != null && groupContact.isGroupChat()) {
            requestConversationInfo(groupContact);
        }
    }

    public final void requestConversationInfo(Contact groupContact) {
        // group topics are only requested once from the server
        if (groupContact != null) {
            boolean request = false;
            boolean alreadyExisits = false;
            // The check and the mark happen under one lock on pendingGroupInfo, so concurrent
            // callers send at most one conversation_info request per group until storeGroupChat
            // removes the mark. The request itself is sent outside the lock.
            synchronized (pendingGroupInfo) {
                // groupTopics is keyed by group id (see storeGroupChat), so the contact id here is
                // used as a group id.
                if (groupTopics.containsKey(groupContact.getContactId())) {
                    alreadyExisits = true;
                } else if (groupContact != null && groupContact.isGroupChat()) {
                    alreadyExisits = groupContact.getProperty(ContactField.LAST_CONVERSATION) != null;
                    if (!alreadyExisits) {
                        alreadyExisits = findGroupChatForContact(groupContact) != null;
                    }
                }
                request = !alreadyExisits && !pendingGroupInfo.containsKey(groupContact.getContactId());
                if (request) {
                    pendingGroupInfo.put(groupContact.getContactId(), groupContact.getContactId());
                }
            }
            // send actual requests outside the synchronized block
            if (request) {
                Log2.debug(LOG_TAG, "Requesting conversationInfo for groupId: " + groupContact.getContactId());
                String requestedInfo = "conversation_info";
                String groupId = groupContact.getContactId();
                @SuppressWarnings("unchecked")
                Hashtable<String, Object> arguments = new Hashtable<String, Object>();
                arguments.put("e_groupid", groupId);
                arguments.put("e_requestedinfo", requestedInfo);
                ActionFactory.getInstance();
                Action request2 = ActionFactory.createAction(ActionType.groupInfo, arguments);
                if (requestedInfo.equals("conversation_info")) {
                    // The correlation id is added to pendingConversationIds before sendMessage is
                    // called.
                    pendingConversationIds.addElement(request2.getCorrelationId());
                }
                getClient().sendMessage(request2);
            }
        } else {
            Log2.debug(LOG_TAG, "The given groupContact for checkGroupConversationPendings is NULL!");
        }
    }

    /**
     * Sends a location message with a generated message id.
     *
     * @param conversationId
     * @param to
     * @param content
     * @param location
     */
    public final void sendLocationMessage(String conversationId, String to, String content, Location location) {
        sendLocationMessageInternal(generateId(), conversationId, to, content, location);
    }

    private void sendLocationMessageInternal(String msgId, String conversationId, String to, String content, Location location) {
    	LocationChatMessage locationChatMessage = new LocationChatMessage(
    			content, getClient().getServerTime(), msgId, null, to, location, 2);
    	
        locationChatMessage.setNote(conversationId);
        addPendingMessage(locationChatMessage);

        // make request instance
        @SuppressWarnings("unchecked")
        Hashtable<String, Object> arguments = new Hashtable<String, Object>();
        arguments.put("e_user", to);
        // Latitude and longitude are stored as numbers, not strings.
        arguments.put("e_lat", location.getLatitude());
        arguments.put("e_lng", location.getLongitude());
        arguments.put("e_msgid", msgId);
        if (content != null) {
            arguments.put("e_message", content);
        }
        if (conversationId != null) {
            arguments.put("e_conversationid", conversationId);
        }
        ActionFactory.getInstance();
        Action request = ActionFactory.createAction(ActionType.sendLocation, arguments);
        sendRequest(request);
    }

    public final void sendStickerMessage(String conversationId, String to, Sticker sticker) {
        String messageId = generateId();
        // Sticker messages carry empty text content and always use a newly generated id.
        StickerChatMessage message = new StickerChatMessage("", getClient().getServerTime(), messageId,
                null, to, sticker, 2);

        String stickerBundleId = sticker.getBundleId();
        String stickerId = sticker.getStickerId();
        message.setNote(conversationId);
        addPendingMessage(message);

        // make request instance
        @SuppressWarnings("unchecked")
        Hashtable<String, Object> arguments = new Hashtable<String, Object>();
        arguments.put("e_user", to);
        arguments.put("e_bundleid", stickerBundleId);
        arguments.put("e_stickerid", stickerId);
        arguments.put("e_msgid", messageId);
        if (conversationId != null) {
            arguments.put("e_conversationid", conversationId);
        }
        ActionFactory.getInstance();
        Action request = ActionFactory.createAction(ActionType.sendSticker, arguments);
        sendRequest(request);
    }

    /**
     * Request the sending of a text message with a generated message id.
     */
    public final void sendTextMessage(String conversationId, String to, String content) {
        sendTextMessageInternal(generateId(), conversationId, to, content);
    }

    private void sendTextMessageInternal(String msgId, String conversationId, String to, String content) {
        ChatMessage chatMessage = new ChatMessage(content, getClient().getServerTime(), msgId,
                null, to, 2);

        chatMessage.setNote(conversationId);
        addPendingMessage(chatMessage);

        // make request instance
        @SuppressWarnings("unchecked")
        Hashtable<String, Object> arguments = new Hashtable<String, Object>();
        arguments.put("e_message", content);
        arguments.put("e_user", to);
        arguments.put("e_msgid", msgId);
        if (conversationId != null) {
            arguments.put("e_conversationid", conversationId);
        }
        ActionFactory.getInstance();
        Action request = ActionFactory.createAction(ActionType.sendMessage, arguments);
        sendRequest(request);
    }

    /**
     * Cancels the queued outgoing request for the given message id.
     *
     * @param msgId
     */
    public final void cancelMessage(String msgId) {
        synchronized (outgoingQueue) {
            Enumeration requests = outgoingQueue.elements();
            while (requests.hasMoreElements()) {
                Action request = (Action) requests.nextElement();
                // msgId must be non-null; it is dereferenced for every queued request.
                if (!msgId.equals((String) request.getParameter("e_msgid"))) {
                    continue;
                }
                getClient().cancelAction(request.getCorrelationId());
                // Breaking out right after the removal means the enumeration is never advanced
                // after the buffer changed. Only the first queued request with this id is
                // cancelled.
                outgoingQueue.remove(request);
                sentTimestamps.remove(msgId);
                // deleteConversation is handed the message id here.
                deleteConversation(msgId);
                break;
            }
        }
    }

    public final void forwardMessage(String toId, String msgFrom, String msgTo) {
        String messageId = generateId();
        String name = getClient().getNetworkController().getDisplayName(msgTo);
        ChatMessage chatMessage = new ForwardedContactChatMessage(
                "", getClient().getServerTime(), messageId,
                null, msgFrom, new ForwardedContact(msgTo, name, null), 2);

        chatMessage.setNote(toId);
        addPendingMessage(chatMessage);

        // make request instance
        @SuppressWarnings("unchecked")
        Hashtable<String, Object> arguments = new Hashtable<String, Object>();
        arguments.put("e_forwarded_contact", msgTo);
        // The recipient is msgFrom (sent as e_user), msgTo is the contact being forwarded, and
        // toId is used as the conversation id.
        arguments.put("e_user", msgFrom);
        arguments.put("e_msgid", messageId);
        if (toId != null) {
            arguments.put("e_conversationid", toId);
        }
        ActionFactory.getInstance();
        Action request = ActionFactory.createAction(ActionType.forwardContact, arguments);
        sendRequest(request);
    }

    public final List<ChatMessage> filterMessages(Contact contact, int maxItems, Filter2<Timestamped> filter) {
        if (contact == null) {
            throw new IllegalArgumentException("Contact to filter messages cannot be null");
        }
        if (filter == null) {
            throw new IllegalArgumentException("Filter cannot be null");
        }
        List<ChatMessage> messages = new ArrayList<ChatMessage>();
        ChatMessageCursor messageQuery = null;
        try {
            messageQuery = (ChatMessageCursor) messageStore.getChatMessages(contact);
            // Rows are walked from the last one backwards, so the list comes out in reverse cursor
            // order. Only accepted rows count toward maxItems, and maxItems of zero or less means
            // no limit. For example, with maxItems 2 the walk stops as soon as the second accepted
            // row is added, however many rows were rejected in between.
            if (messageQuery.moveToLast()) {
                boolean atEnd = false;
                do {
                    Timestamped ts = messageQuery.getChatEvent();
                    if (filter.accepts(ts)) {
                        messages.add((ChatMessage) ts);
                        atEnd = maxItems > 0 && messages.size() >= maxItems;
                    }
                } while (messageQuery.moveToPrevious() && !atEnd);
            }
        } finally {
            if (messageQuery != null) {
                // The cursor is closed even when the query or the filter throws.
                messageQuery.close();
            }
        }
        return messages;
    }

    /**
     * Handles contact update, mute and favorite events.
     */
    @Override
    public final void onEvent(ContactEvent event) {
        // Events whose data is not a Contact are ignored.
        if (event.getData() instanceof Contact) {
            Contact contact = (Contact) event.getData();
            switch (event.getType()) {

                case CONTACT_MUTED:
                case CONTACT_UNMUTED: {
                    boolean muted = ContactEvent.Type.CONTACT_MUTED.equals(event.getType());
                    postTask(new MuteConversationTask(this, contact, muted));
                    break;
                }

                case CONTACT_FAVORITED:
                case CONTACT_UNFAVORITED:
                    postTask(new FavoriteConversationTask(this, event, contact));
                    break;

                case CONTACT_UPDATE:
                    // Unlike the other cases this runs directly on the calling thread instead of
                    // through the task queue. Group chats keep their display name.
                    if (!contact.isGroupChat()) {
                        String displayName = getClient().getNetworkController().resolveDisplayName(contact);
                        messageStore.updateTitle(contact.getContactId(), displayName, false);
                    }
                    break;

                default:
                    break;
            }
        }
    }
}
