/*
 * Deletes one message by its msgsid and, when a row was removed, keeps the owning conversation in
 * step through the ConversationStore. The conversation is keyed by the short id of the message's
 * contact; for a message with a sender and status 0, the unread count is lowered by one before
 * removeConversation is called with that id.
 */
package com.ralnerex.android.persist.transactions;

import android.database.sqlite.SQLiteDatabase;

import com.ralnerex.android.persist.ContactLookup;
import com.ralnerex.android.persist.ConversationStore;
import com.ralnerex.android.persist.DatabaseManager;
import com.ralnerex.android.persist.DatabaseTask;
import com.ralnerex.sdk.model.ChatMessage;
import com.ralnerex.util.Log2;

/**
 * Deletes a single message.
 * Result is boolean.
 */
public class DeleteMessageTransaction extends DatabaseTask {

    private static final String tag = DeleteMessageTransaction.class.getSimpleName();

    private final ConversationStore conversations;

    public DeleteMessageTransaction(final ConversationStore cs, ContactLookup contactCache) {
        this.conversations = cs;
    }

    @Override
    protected final Object performTransaction(final SQLiteDatabase db, final Object[] params) {
        // params must be a ChatMessage[] at runtime since the whole array is cast; only its first
        // element is used.
        ChatMessage message = ((ChatMessage[]) params)[0];
        String conversationId = DatabaseManager.getInstance().getQueries().computeShortId(message.getContact());
        int deletedRows = db.delete("messages", "msgsid=?",
                new String[]{String.valueOf(message.getId())});

        Log2.debug(tag, "Deleted " + deletedRows + " message rows");

        boolean success = deletedRows > 0;
        if (success) {
            // an unread incoming message no longer counts as unread
            if (message.getFrom() != null) {
                int status = message.getStatus();
                if (status == 0) {
                    conversations.adjustUnreadCount(conversationId, -1);
                }
            }
            conversations.removeConversation(conversationId);
        }
        return success;
    }
}
