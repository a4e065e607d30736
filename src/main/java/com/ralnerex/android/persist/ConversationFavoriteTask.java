/*
 * Sets is_favorite on a contact's conversations row and reports whether any row changed.
 */
package com.ralnerex.android.persist;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

/**
 * Marks or unmarks the conversation with a contact as favorite.
 */
final class ConversationFavoriteTask extends DatabaseTask<Object, Boolean> {
    final ConversationStore owner;

    ConversationFavoriteTask(final ConversationStore owner) {
        this.owner = owner;
    }

    @Override
    protected final Boolean performTransaction(final SQLiteDatabase db, final Object... objects) {
        // objects must hold the contact id String, then a Boolean. A missing entry or wrong type
        // throws, and DatabaseTask.execute turns that into a false result.
        final String contactId = (String)objects[0];
        final boolean setFavorite = (Boolean)objects[1];

        final String shortId = owner.database.getQueries().computeShortId(contactId);

        final ContentValues cv = new ContentValues();
        cv.put("is_favorite", setFavorite);
        // The contact_id column is matched against the computed short id, not against the full
        // contact id.
        return db.update("conversations", cv, "contact_id = ?", new String[] {String.valueOf(shortId)}) > 0;
    }
}
