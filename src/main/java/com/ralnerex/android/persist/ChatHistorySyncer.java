package com.ralnerex.android.persist;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Hashtable;

/**
 * Brings the messages copied from an old database into the current form while the old side tables
 * still exist: media and location rows take their type and parameters from FTSmediamsg and
 * FTSlocationmsg, conversation events become event rows, and every chat gets its conversations row.
 */
final class ChatHistorySyncer {
    private final SQLiteDatabase db;

    ChatHistorySyncer(final SQLiteDatabase db) {
        this.db = db;
    }

    final void syncAll() {
        syncMedia();
        syncLocations();
        db.execSQL("UPDATE messages SET msg_type = 'T' WHERE msg_type IS NULL");
        syncEvents();
        syncConversations();
    }

    /**
     * Same parameters as MediaChatMessage.serialize writes.
     */
    private void syncMedia() {
        final Cursor c = db.rawQuery("SELECT media_msgsid, media_type, media_content_type, media_url, media_file_size,"
                + " media_file_size_encoded FROM FTSmediamsg", null);
        try {
            while (c.moveToNext()) {
                final Hashtable<String, Object> params = new Hashtable<String, Object>();
                if (!c.isNull(3)) {
                    params.put("mediaUrl", c.getString(3));
                }
                if (!c.isNull(2)) {
                    params.put("mediaContentType", c.getString(2));
                }
                params.put("mediaType", Integer.toString(c.getInt(1)));
                params.put("mediaFileSize", Long.toString(c.getLong(4)));
                params.put("mediaFileSizeEncoded", Long.toString(c.getLong(5)));
                setTypeAndParams(c.getString(0), "M", params);
            }
        } finally {
            c.close();
        }
    }

    /**
     * Same parameters as LocationUtils.toJson writes.
     */
    private void syncLocations() {
        final Cursor c = db.rawQuery("SELECT location_msgsid, latitude, longitude, location_fix_time, accuracy, provider"
                + " FROM FTSlocationmsg", null);
        try {
            while (c.moveToNext()) {
                final Hashtable<String, Object> params = new Hashtable<String, Object>();
                params.put("latitude", c.getDouble(1));
                params.put("longitude", c.getDouble(2));
                params.put("time", c.getLong(3));
                params.put("accuracy", c.getDouble(4));
                if (!c.isNull(5)) {
                    params.put("provider", c.getString(5));
                }
                setTypeAndParams(c.getString(0), "L", params);
            }
        } finally {
            c.close();
        }
    }

    private void setTypeAndParams(final String msgId, final String type, final Hashtable<String, Object> params) {
        final ContentValues values = new ContentValues();
        values.put("msg_type", type);
        values.put("msg_params", new a.b.a.c(params).toString());
        db.update("messages", values, "msgsid = ?", new String[] {msgId});
    }

    /**
     * An event row keeps the layout ChatMessageCursor reads: the acting participant in senderid,
     * the invited or leaving one in original_senderid, the group in recipientid, the subject in
     * content and the group flag as "1" in msg_params. The flag column exists from version 8 on.
     */
    private void syncEvents() {
        final Cursor columns = db.rawQuery("SELECT * FROM conversation_events LIMIT 1", null);
        final boolean hasFlag;
        try {
            hasFlag = columns.getColumnIndex("msg_params") != -1;
        } finally {
            columns.close();
        }
        db.execSQL("INSERT INTO messages (msg_type, content, conversationid, senderid, original_senderid, recipientid,"
                + " timestamp, msg_params) SELECT type, title, conversationid, participantid, original_senderid, groupid,"
                + " timestamp, " + (hasFlag ? "CASE WHEN msg_params THEN '1' ELSE '0' END" : "'0'")
                + " FROM conversation_events");
    }

    /**
     * One row per chat partner from its latest message; incoming messages (those with a sender)
     * still in status 0 count as unread. Chats with a new-conversation event are group chats
     * titled by the latest such event. The conversations table made by the upgrade has no
     * is_favorite column yet.
     */
    private void syncConversations() {
        final String partner = "COALESCE(%1$s.senderid, %1$s.recipientid)";
        final String m = String.format(partner, "m");
        db.execSQL("INSERT INTO conversations (contact_id, is_group_chat, msgsid, msg_type, senderid, recipientid,"
                + " original_senderid, conversationid, content, msg_params, timestamp, status, unread_msg_count,"
                + " is_topic_set, is_muted)"
                + " SELECT " + m + ", 0, m.msgsid, m.msg_type, m.senderid, m.recipientid, m.original_senderid,"
                + " m.conversationid, m.content, m.msg_params, m.timestamp, m.status,"
                + " (SELECT COUNT(*) FROM messages u WHERE u.senderid = " + m + " AND u.status = 0"
                + " AND u.msg_type NOT LIKE 'E%'), 0, 0"
                + " FROM messages m WHERE m.msg_type NOT LIKE 'E%' AND m._id = (SELECT l._id FROM messages l"
                + " WHERE " + String.format(partner, "l") + " = " + m + " AND l.msg_type NOT LIKE 'E%'"
                + " ORDER BY l.timestamp DESC LIMIT 1)");
        final String latestEvent = "(SELECT e.%s FROM messages e WHERE e.msg_type = 'EN'"
                + " AND e.recipientid = conversations.contact_id ORDER BY e.timestamp DESC LIMIT 1)";
        db.execSQL("UPDATE conversations SET is_group_chat = 1, title = " + String.format(latestEvent, "content")
                + ", conversationid = COALESCE(conversationid, " + String.format(latestEvent, "conversationid") + ")"
                + " WHERE contact_id IN (SELECT recipientid FROM messages WHERE msg_type = 'EN')");
        db.execSQL("INSERT INTO conversations (contact_id, is_group_chat, title, conversationid, original_senderid,"
                + " timestamp, unread_msg_count, is_muted)"
                + " SELECT recipientid, 1, content, conversationid, original_senderid, MAX(timestamp), 0, 0"
                + " FROM messages WHERE msg_type = 'EN' AND recipientid NOT IN (SELECT contact_id FROM conversations)"
                + " GROUP BY recipientid");
        db.execSQL("UPDATE conversations SET is_topic_set = (title IS NOT NULL AND title != '') WHERE is_group_chat = 1");
    }
}
