/*
 * Rewrites a stored message from a ChatMessage and then refreshes the conversation row it belongs
 * to. params[0] is the message and params[1] an Integer status; the row is matched on msgsid, and
 * only when it exists is the conversation, keyed by the short id of the message's contact,
 * updated.
 */
package com.ralnerex.android.persist.transactions;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.ralnerex.android.persist.ConversationStore;
import com.ralnerex.android.persist.DatabaseManager;
import com.ralnerex.android.persist.DatabaseTask;
import com.ralnerex.sdk.model.ChatMessage;

/**
 * Updates an existing message in the local store.
 * Result is boolean.
 */
public final class UpdateMessageTransaction extends DatabaseTask {
    private final ConversationStore conversations;

    public UpdateMessageTransaction(final ConversationStore conversations) {
        this.conversations = conversations;
    }

    @Override
    protected final Object performTransaction(final SQLiteDatabase db, final Object[] params) {
        ChatMessage message = (ChatMessage) params[0];
        int status = (Integer) params[1];
        ContentValues cv = conversations.messageToValuesForUpdate(message);

        boolean success = db.update("messages", cv, "msgsid=?",
            new String[]{String.valueOf(message.getId())}) > 0;
        if (success) {
            String recipient = message.getContact();
            String conversationId = DatabaseManager.getInstance().getQueries().computeShortId(recipient);
            ContentValues conversationValues;
            // incoming message status update
            if (message.getFrom() != null) {
                // For a message with a sender, the stored unread count is carried forward, shifted
                // by compareNullableInts of the passed status against the message's own status;
                // other messages rewrite the conversation without an unread count.
                int unreadCount = conversations.getConversationValue(conversationId, "unread_msg_count", Integer.class);
                unreadCount = unreadCount + ConversationStore.compareNullableInts(status, message.getStatus());
                conversationValues = conversations.messageToValuesWithUnread(message, unreadCount);
            } else {
                conversationValues = conversations.messageToValues(message);
            }
            conversations.updateConversation(conversationId, conversationValues);
        }
        return success;
    }
}
