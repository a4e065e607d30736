/*
 * Sets one message's status by msgsid and copies the same status onto any conversation row with
 * that msgsid. params hold the Integer status first and the ChatMessage second, the reverse of
 * UpdateMessageTransaction's order.
 */
package com.ralnerex.android.persist.transactions;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.ralnerex.android.persist.ConversationStore;
import com.ralnerex.android.persist.DatabaseManager;
import com.ralnerex.android.persist.DatabaseTask;
import com.ralnerex.sdk.model.ChatMessage;

// Encapsulates a single update of message status.
public final class UpdateStatusTransaction extends DatabaseTask {
    private final ConversationStore conversations;

    public UpdateStatusTransaction(final ConversationStore conversations) {
        this.conversations = conversations;
    }

    @Override
    protected Object performTransaction(final SQLiteDatabase db, final Object[] params) {
        int status = (Integer) params[0];
        ChatMessage message = (ChatMessage) params[1];
        ContentValues cv = new ContentValues();
        cv.put("status", status);
        boolean success =
            db.update("messages", cv, "msgsid=?", new String[]{String.valueOf(message.getId())}) > 0;
        if (success) {
            // update the last message for the conversations if they had any
            db.update("conversations", cv, "msgsid=?", new String[]{String.valueOf(message.getId())});
            // Only messages with a sender change the unread count, by compareNullableInts of the
            // message's status against the new one, the opposite argument order to
            // UpdateMessageTransaction. The conversations update above does not affect success.
            if (message.getFrom() != null) {
                String conversationId = DatabaseManager.getInstance().getQueries().computeShortId(message.getContact());
                conversations.adjustUnreadCount(conversationId, ConversationStore.compareNullableInts(message.getStatus(), status));
            }
        }
        return success;
    }
}
