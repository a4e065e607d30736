package com.ralnerex.android.persist;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

/**
 * Inserts a message row for a contact and updates the muted state of the conversation.
 */
final class InsertMessageTask extends DatabaseTask<Object, Boolean> {
    final ConversationStore owner;

    InsertMessageTask(final ConversationStore owner) {
        this.owner = owner;
    }

    @Override
    protected final Boolean performTransaction(final SQLiteDatabase db, final Object... objects) {
        // Parameters are positional: contact id, conversation id (may be null), then whether the
        // message is an event.
        final String contactId = (String)objects[0];
        final String conversationId = (String)objects[1];
        final boolean eventMessage = (Boolean) objects[2];

        final String recipientId = owner.database.getQueries().computeShortId(contactId);

        final ContentValues cv = new ContentValues();
        cv.put("msg_type",
               eventMessage ? "ET" : "EU");
        // When there is no conversation id, the column is left out of the insert and keeps the
        // table's default.
        if (conversationId != null) {
            cv.put("conversationid", conversationId);
        }
        cv.put("recipientid", recipientId);
        cv.put("timestamp", owner.database.getClient().getServerTime());

        // SQLiteDatabase.insert reports failure by returning -1 rather than throwing.
        boolean success =
                (db.insert("messages", null, cv) != -1);

        // if success, then update the muted state of this conversation
        if (success) {
            final ContentValues cv2 = new ContentValues();
            cv2.put("is_muted", eventMessage); // also update the is_muted column
            // an event mutes the conversation, a normal message unmutes it
            db.update("conversations",
                      cv2,
                      "contact_id = ?",
                      new String[] {String.valueOf(recipientId)});
        }
        // The result reflects only the insert; an update that matches no conversation row does not
        // change it.
        return success;
    }
}
