/*
 * Moves every message exchanged with one contact from one status value to another in a single
 * update, with the pair fixed when the task is built through markRead (0 to 1) or markSent (1 to
 * 4). The contact is the first element of a String[] params array and is turned into a short id
 * matched against both senderid and recipientid.
 */
package com.ralnerex.android.persist.transactions;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.ralnerex.android.persist.ConversationStore;
import com.ralnerex.android.persist.DatabaseManager;
import com.ralnerex.android.persist.DatabaseTask;

/**
 * Update status for all messages exchanged with the specified contact that have a specific status.
 * Result is Void.
 */
public final class MessageStatusTransaction extends DatabaseTask {
    private final ConversationStore conversations;
    private final int oldStatus;
    private final int newStatus;

    /**
     * Private so instances come only from the two factories, which fix the status pair.
     */
    private MessageStatusTransaction(ConversationStore conversations, int oldStatus, int newStatus) {
        this.conversations = conversations;
        this.oldStatus = oldStatus;
        this.newStatus = newStatus;
    }

    @Override
    protected final Object performTransaction(final SQLiteDatabase db, final Object[] params) {
        String recipient = ((String[]) params)[0];
        String contactId = DatabaseManager.getInstance().getQueries().computeShortId(recipient);
        ContentValues cv = new ContentValues();
        cv.put("status", newStatus);
        int affectedRows = db.update("messages", cv,
            "(senderid = ? OR recipientid = ?) AND status=" + this.oldStatus,
            new String[]{String.valueOf(contactId), String.valueOf(contactId)});
        String updateMessage = "messages status updated...affectedRows: "
            + affectedRows
            + ", oldStatus: "
            + oldStatus
            + ", newStatus: "
            + newStatus;

        // Only the 0 to 1 pair with at least one changed row resets the conversation's
        // unread_msg_count to 0; cv is cleared first so the status column is not passed to
        // updateConversation.
        if ((oldStatus == 0) && (newStatus == 1) && (affectedRows > 0)) {
            cv.clear();
            cv.put("unread_msg_count", 0);
            String resultMessage = "updateLastChatMessage updated: " + conversations.updateConversation(contactId, cv);
        }
        return null;
    }

    public static MessageStatusTransaction markRead(ConversationStore conversations) {
        return new MessageStatusTransaction(conversations, 0, 1);
    }

    public static MessageStatusTransaction markSent(ConversationStore conversations) {
        return new MessageStatusTransaction(conversations, 1, 4);
    }

}
