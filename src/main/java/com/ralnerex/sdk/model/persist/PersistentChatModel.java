package com.ralnerex.sdk.model.persist;

import com.ralnerex.sdk.Client;
import com.ralnerex.sdk.ServiceFactory;
import com.ralnerex.sdk.model.ChatMessage;
import com.ralnerex.util.Queue;

/**
 * Defines an interface for persisting a chat model.
 */
public abstract class PersistentChatModel {

    /**
     * One shared persister for the whole process. It is created lazily and only read or replaced
     * inside the synchronized static methods below.
     */
    private static PersistentChatModel persister;
    private Client client;

    /**
     * Protected constructor
     */
    protected PersistentChatModel() { 
    }

    /**
     * Returns a chat model persister.
     * The implementation class is retrieved from the data factory.
     *
     * @see ServiceFactory#getChatModelPersister()
     *
     * @return ref to persister
     */
    public static final synchronized PersistentChatModel getChatModelPersister() {
        // Built on first request from the service factory. If the factory yields null, the next
        // call asks again.
        if (persister == null) {
            persister = ServiceFactory.getServiceFactory().getChatModelPersister();
        }
        return persister;
    }

    /**
     * Closes and cleans the persister.
     * Used to clean and free resources.
     */
    public static final synchronized void cleanup() {
        // Closing and clearing it means a later getChatModelPersister call builds a fresh instance
        // from the factory. A second cleanup call does nothing.
        if (persister != null) {
            persister.close();
            persister = null;
        }
    }

    /**
     * Initialize.
     * Will prepare the chat model persister for use.
     *
     * @param resource is the Midlet in MIDP or the Context in Android
     */
    public abstract void init(Object resource);

    /**
     * Closes the persister.
     */
    protected abstract void close();

    /**
     * @param client client instance
     */
    public void setClient(Client client) {
        // Only stored here for subclasses to read via getClient. It stays null until this is
        // called.
        this.client = client;
    }

    /**
     * @return ref to internal client instance
     */
    protected Client getClient() {
        return client;
    }

    /**
     * Adds new chat message to chat model. 
     * @param chatMessage message to add
     * @return is true when added
     */
    public abstract boolean addChatMessage(ChatMessage chatMessage);

    /**
     * Update and existing chat message in chat model.
     * @param chatMessage updated chat message
     * @return is true on success update
     */
    public abstract boolean updateChatMessage(ChatMessage chatMessage);

    /**
     * Update the status of a chat message in chat model.
     * @param messageId internal message id
     * @param status new status to set
     * @return is true on success update
     */
    public abstract boolean updateChatMessageStatus(String messageId, int status);

    /**
     * Update the media url of a chat message in chat model.
     * @param messageId internal message id
     * @param mediaUrl new media url to set
     * @return is true on success update
     */
    public abstract boolean updateChatMessageMediaUrl(String messageId, String mediaUrl);

    /**
     * Remove a single chat message by id.
     * @param messageId internal message id
     * @return is true on success
     */
    public abstract boolean removeChatMessage(String messageId);

    /**
     * Remove all chat messages of a given chat.
     * @param buddyUri 'buddy@host' of the corresponding chat
     * @return is true on success
     */
    public abstract boolean removeAllChatMessages(String buddyUri);

    /**
     * Update chat messages with a SENDING state to a ERROR state
     */
    public abstract void updateChatMessageStatusSendingToError();

    /**
     * Runs multiple queued updates at once.
     * @param updates queue of Runnable updates, run in order
     */
    public void runBatchedUpdates(Queue updates) {
        // Drains the queue on the caller's thread, in queue order, with no locking. Each item is
        // removed before it runs. If one throws, the loop stops and the rest stay queued. Items
        // must be Runnable or the cast fails.
        while (!updates.isEmpty()) {
            Runnable run = (Runnable) updates.remove();
            run.run();
        }
    }

    /**
     * Search for messages that match a search text.
     * @param searchText term to look for
     * @return ChatMessageCursor instance with results
     */
    public abstract ChatMessageCursor search(String searchText);

    /**
     * Get all chats stored in the persistent chat model.
     * @return ChatCursor instance with results
     */
    public abstract ChatCursor getChats();

    /**
     * Get total number of stored chat messages in persistent chat model.
     * @param buddyUri 'buddy@host' of the corresponding chat
     * @return number of messages
     */
    public abstract int getCount(String buddyUri);

    /**
     * Get (a pagination of) chat messages.
     * @param buddyUri 'buddy@host' of the corresponding chat
     * @param offset, numbers of messages to skip before getting the actual page 
     * @param limit, numbers of messages to get a pagination
     * @return ChatMessageCursor instance with results
     */
    public abstract ChatMessageCursor getMessages(String buddyUri, int offset, int limit);

    /**
     * Get all the chat messages.
     * @param buddyUri 'buddy@host' of the corresponding chat
     * @return ChatMessageCursor instance
     */
    public abstract ChatMessageCursor getMessages(String buddyUri);

    /**
     * Get total unread chats count
     * @return total unread chats count
     */
    public abstract int getTotalUnreadChatsCount();

    /**
     * Get total unread messages count
     * @return total unread messages count
     */    
    public abstract int getTotalUnreadMessagesCount();
    
    /**
     * Get unsent messages from database
     * @param host, the server host name
     * @param lastActionTimestamp, the last action timestamp
     * @return Cursor instance with the unsent messages
     */        
    public abstract ChatMessageCursor getUnsentMessages(String host, long lastActionTimestamp);

    /**
     * Count unsent messages from database
     * @param host, the server host name
     * @param lastActionTimestamp, the last action timestamp
     * @return count of unsent messages
     */        
    public abstract int countUnsentMessages(String host, long lastActionTimestamp);

    /**
     * Remove unsent messages from database
     * @param host, the server host name
     * @param lastActionTimestamp, the last action timestamp
     * @return true if succeeds, false otherwise
     */        
    public abstract boolean removeUnsentMessages(String host, long lastActionTimestamp);
}
