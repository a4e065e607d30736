/*
 * Writes a join or leave event for the own user into a conversation, but only when the messages
 * table already holds a row sent by that conversation's short id. params are a Boolean joining
 * flag, the recipient string and a Long timestamp; the own id from the contact cache is shortened
 * and stored as both sender and original sender. With no earlier rows nothing is written and the
 * result is still true.
 */
package com.ralnerex.android.persist.transactions;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.ralnerex.android.persist.ContactLookup;
import com.ralnerex.android.persist.DatabaseManager;
import com.ralnerex.android.persist.DatabaseTask;

/**
 * Persists a join or leave event of the own user into the message table.
 * Result is boolean.
 */
public class JoinLeaveTransaction extends DatabaseTask {

    private static final String tag = JoinLeaveTransaction.class.getSimpleName();

    private final ContactLookup contactCache;

    public JoinLeaveTransaction(ContactLookup contactCache) {
        this.contactCache = contactCache;
    }

    @Override
    protected final Object performTransaction(final SQLiteDatabase db, final Object[] params) {
        boolean isJoining = (Boolean) params[0];
        String recipient = (String) params[1];
        long timeStamp = (Long) params[2];
        DatabaseManager dbManager = DatabaseManager.getInstance();
        String contactId = dbManager.getQueries().computeShortId(recipient);
        String ownId = dbManager.getQueries().computeShortId(contactCache.getOwnId());
        // The id is escaped with sqlEscapeString because it is concatenated into the where clause
        // rather than bound.
        boolean hasEvents = dbManager.count("messages", "senderid = "
                + DatabaseUtils.sqlEscapeString(String.valueOf(contactId))) > 0;
        if (hasEvents) {
            ContentValues joinLeaveValues = new ContentValues();
            joinLeaveValues.put("msg_type", isJoining ? "EJ" : "EL");
            joinLeaveValues.put("original_senderid", ownId);
            joinLeaveValues.put("recipientid", contactId);
            joinLeaveValues.put("senderid", ownId);
            joinLeaveValues.put("timestamp", timeStamp);
            // insert returns -1 on failure; this is the only path that calls abort() and returns
            // false.
            if (db.insert("messages", null, joinLeaveValues) == -1) {
                // Could not insert the join/leave
                abort();
                return false;
            }
        } else {
            String debugMessage = "Ignoring " + (isJoining ? "JOIN" : "LEAVE") +
                    " because there are no events for the specified conversation";
        }
        // If there was no transaction to persist we anyway mark the persist as success.
        return true;
    }
}
