package com.ralnerex.sdk.model.store;

import com.ralnerex.sdk.Client;
import com.ralnerex.sdk.model.ChatMessage;
import com.ralnerex.sdk.model.Contact;
import com.ralnerex.sdk.model.GroupChat;
import com.ralnerex.util.RingBuffer;

import java.util.Vector;

/**
 * Persistent store of conversations, group chats and their messages.
 */
public abstract class ChatStore {

    public abstract void attach(Client client);

    public abstract int addGroupConversation(GroupChat groupChat, boolean silent);

    public abstract GroupChat getGroupChat(String groupId);

    public abstract GroupChat getGroupChatByConversationId(String conversationId);

    public abstract Vector<String> getParticipants(String conversationId);

    public abstract boolean updateParticipants(String groupId, String conversationId, String originator, Vector participants, long timestamp);

    public abstract boolean updateParticipants(String groupId, String conversationId, String originator, Vector participants, long timestamp, boolean joined);

    public abstract boolean updateJoinLeave(boolean joined, String conversationId, long timestamp);

    public abstract boolean saveMessage(ChatMessage message);

    public abstract boolean updateStatus(String messageId, int status);

    public abstract boolean setMediaUrl(String messageId, String mediaUrl);

    public abstract Vector<String> getPendingMessageIds(String contactId);

    /**
     * Stops what is pending: messages still marked as being sent get their status reset.
     */
    public void abort() {
        resetStatus();
    }

    protected abstract void resetStatus();

    public abstract boolean deleteMessage(String messageId);

    public abstract boolean deleteConversation(String contactId);

    public abstract ProfileProvider getChatMessages(Contact chat);

    public abstract int findIndex(String contactId, boolean create);

    public abstract int indexOf(String contactId);

    public abstract int size();

    public abstract int countStatusMessagesSince(String contactId, long since);

    public abstract SessionProvider getMessagesSince(String contactId, long since);

    public abstract boolean clearMessagesSince(String contactId, long since);

    public abstract ModelStore getModelStore();

    public abstract boolean updateTitle(String conversationId, String title, boolean titleSet);

    /** Runs the queued store operations of the batch in one go. */
    public abstract void drainQueue(RingBuffer batch);

    public abstract boolean setFavorite(String contactId, boolean favorite);

    public abstract boolean setConversationFlag(Contact contact, boolean flag);

    public abstract boolean containsOnlyChatInfo(Contact contact);
}
