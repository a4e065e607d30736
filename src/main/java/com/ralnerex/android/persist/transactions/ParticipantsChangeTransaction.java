/*
 * Records conference members joining or leaving and folds the change into the stored participant
 * list. When the messages table already has rows addressed to the conference's short id, one event
 * row per member is inserted, then the conversations row for that id gets its participant_ids
 * merged and, unless is_topic_set is 1, its title rebuilt. With no such rows nothing is written
 * and the call still reports true.
 */
package com.ralnerex.android.persist.transactions;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.ralnerex.android.persist.ContactLookup;
import com.ralnerex.android.persist.DatabaseManager;
import com.ralnerex.android.persist.DatabaseTask;
import com.ralnerex.util.Log2;
import com.ralnerex.util.StringUtils;

import java.util.Collections;
import java.util.Vector;

/**
 * Persists join or leave events of conference participants into the message table
 * and updates the stored participant list.
 * Result is boolean.
 */
public class ParticipantsChangeTransaction extends DatabaseTask {

    private static final String tag = ParticipantsChangeTransaction.class.getSimpleName();

    private final ContactLookup contactCache;

    public ParticipantsChangeTransaction(ContactLookup contactCache) {
        this.contactCache = contactCache;
    }

    @Override
    protected final Object performTransaction(final SQLiteDatabase db, final Object[] params) {
        return updateParticipants(db, params);
    }

    /**
     * Updates the participants for a regular multi-user conference, with given parameters.
     *
     * @param params Must be in the following order: {isJoining,
     *               recipient, conferenceId, incoming, members, timeStamp, isOfflineMessage}
     * @return <code>true</code> if update is successful, <code>false</code> otherwise.
     */
    private Boolean updateParticipants(final SQLiteDatabase db, final Object... params) {
        // params[4] must be a Vector<String>, and the Boolean and Long slots throw on null when
        // unboxed.
        boolean isJoining = (Boolean) params[0];
        String recipient = (String) params[1];
        String conferenceId = (String) params[2];
        String incoming = (String) params[3];
        Vector<String> members = (Vector<String>) params[4];
        long timeStamp = (Long) params[5];
        boolean isOfflineMessage = (Boolean) params[6];

        final int size = members.size();
        DatabaseManager dbManager = DatabaseManager.getInstance();
        String contactId = dbManager.getQueries().computeShortId(recipient);

        // Escaped with sqlEscapeString because it is concatenated into the where clause; this
        // count matches recipientid, whereas JoinLeaveTransaction counts senderid.
        boolean hasEvents = dbManager.count("messages",
                "recipientid = " + DatabaseUtils.sqlEscapeString(String.valueOf(contactId))) > 0;

        if (hasEvents) {
            // Only the first member that isValidId accepts is replaced by the own id in the
            // event's senderid. Example: members {a, b}, both accepted, give senders short(own)
            // and short(b).
            boolean prependYou = true;
            for (int i = 0; i < size; i++) {
                String memberId = members.elementAt(i);
                if (prependYou && contactCache.isValidId(memberId)) {
                    memberId = contactCache.getOwnId();
                    prependYou = false;
                }
                ContentValues joinLeaveValues = new ContentValues();
                joinLeaveValues.put("msg_type", isJoining ? "EJ" : "EL");
                joinLeaveValues.put("conversationid", conferenceId);
                joinLeaveValues.put("original_senderid", dbManager.getQueries().computeShortId(incoming));
                joinLeaveValues.put("recipientid", contactId);
                joinLeaveValues.put("timestamp", timeStamp);
                joinLeaveValues.put("senderid", dbManager.getQueries().computeShortId(memberId));
                joinLeaveValues.put("msg_params", isOfflineMessage ? 1 : 0);
                // A failed insert aborts at once, so later members get no row and the participant
                // list is left as it was.
                if (db.insert("messages", null, joinLeaveValues) == -1) {
                    // Could not insert the join/leave
                    abort();
                    return false;
                }
            }
            Cursor c = null;
            try {
                c = db.query("conversations",
                        new String[]{"is_topic_set", "participant_ids"},
                        "contact_id=?",
                        new String[]{String.valueOf(contactId)}, null, null, null);
                // With no conversations row for the id, the event rows stay written and no list is
                // created.
                if (c.moveToFirst()) {
                    int i = c.getColumnIndex("is_topic_set");
                    String pidString = c.getString(c.getColumnIndex("participant_ids"));
                    Vector<String> participantIds;
                    //Merge the existing list of participants with the new one (avoid double adding)
                    if (pidString != null) {
                        // The stored list is semicolon-joined. Joining appends only absent members
                        // in stored order; leaving removes each member. Example: stored a;b,
                        // joining {b, c} gives a;b;c, leaving {a} gives b. Members are merged as
                        // given, so the own-id swap above affects only event rows.
                        participantIds = new Vector(pidString.split(";").length);
                        Collections.addAll(participantIds, pidString.split(";"));
                        if (isJoining) {
                            for (String participantId : members) {
                                if (!participantIds.contains(participantId)) {
                                    participantIds.add(participantId);
                                }
                            }
                        } else {
                            participantIds.removeAll(members);
                        }
                    } else {
                        // With no stored list the incoming members become the whole list.
                        participantIds = members;
                    }
                    //put the updated list
                    ContentValues cv = new ContentValues();
                    cv.put("participant_ids", StringUtils.join(";", participantIds));
                    // A title is built from the joined ids unless is_topic_set reads 1, which
                    // keeps an existing topic title.
                    if (c.getInt(i) != 1) {
                        cv.put("title", contactCache.joinIds(participantIds));
                    }
                    db.update("conversations", cv,
                            "contact_id = ?", new String[]{String.valueOf(contactId)});
                }
            } finally {
                // Runs even when the query or update throws; c stays null if the query itself
                // failed.
                if (c != null) {
                    c.close();
                }
            }
        } else {
            Log2.debug(tag, "Ignoring " + (isJoining ? "JOIN" : "LEAVE") +
                    " because there are no events for the specified conversation");
        }

        // Everything is persisted fine.
        return true;
    }
}
