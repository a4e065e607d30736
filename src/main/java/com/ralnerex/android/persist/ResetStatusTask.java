/*
 * Rewrites every message row with status 2 to status 3, then does the same for conversation rows;
 * ConversationStore.resetStatus runs it.
 */
package com.ralnerex.android.persist;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

final class ResetStatusTask extends DatabaseTask {
    final ConversationStore owner;

    ResetStatusTask(ConversationStore conversationStore) {
        super();
        this.owner = conversationStore;
    }

    @Override
    protected final Object performTransaction(SQLiteDatabase sQLiteDatabase, Object[] objArr) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("status", Integer.valueOf(3));
        // Conversation rows are changed only when at least one message row changed; the task
        // always returns null.
        if (this.owner.database.update("messages", contentValues, "status=2", null) > 0) {
            this.owner.database.update("conversations", contentValues, "status=2", null);
        }
        return null;
    }
}
