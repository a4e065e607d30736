/*
 * Removes a whole conversation in one database task: the recipient becomes a short id, that id is
 * passed to the ConversationStore's deleteConversationRow, and every messages row whose
 * recipientid or senderid equals it is deleted.
 */
package com.ralnerex.android.persist.transactions;

import android.database.sqlite.SQLiteDatabase;

import com.ralnerex.android.persist.ConversationStore;
import com.ralnerex.android.persist.DatabaseManager;
import com.ralnerex.android.persist.DatabaseTask;
import com.ralnerex.util.Log2;

/**
 * Deletes all messages of a conversation.
 * Result is boolean.
 */
public class DeleteConversationTransaction extends DatabaseTask {

    private static final String tag = DeleteConversationTransaction.class.getSimpleName();

    private final ConversationStore conversations;

    public DeleteConversationTransaction(final ConversationStore conversations) {
        this.conversations = conversations;
    }

    @Override
    protected final Object performTransaction(final SQLiteDatabase db, final Object[] params) {
        // params must be a String[] at runtime because the array itself is cast; only the first
        // element is read.
        String recipient = ((String[]) params)[0];
        String conversationId = DatabaseManager.getInstance().getQueries().computeShortId(recipient);
        conversations.deleteConversationRow(conversationId);
        int deletedRows = db.delete("messages", "recipientid=? OR senderid=? OR recipientid=?",
                new String[]{String.valueOf(conversationId), String.valueOf(conversationId), String.valueOf(conversationId)});
        Log2.debug(tag, "Deleted " + deletedRows + " message rows");
        // True only when at least one message row was deleted, so a conversation with no messages
        // reports false even after deleteConversationRow ran.
        return deletedRows > 0;
    }
}
