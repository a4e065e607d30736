/*
 * Stores chat messages for the SDK in an SQLite database on Android. Message rows live in a
 * full-text-search table, and media details live in a side table keyed by message ID. Contact IDs
 * are stored in a short 8-character form made by getShortID. idMap maps those short IDs back to
 * full IDs and is handed to each returned cursor, while reverseIdMap caches the forward direction.
 * init must receive a Context before any database call, and setClient registers the model as a
 * contact listener and builds both maps; close unregisters it. Every change to the ID maps happens
 * while holding the model's monitor.
 */
package com.ralnerex.android.persist;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralnerex.sdk.Client;
import com.ralnerex.sdk.ConfigInfo;
import com.ralnerex.sdk.control.ContactEventListener;
import com.ralnerex.sdk.events.ContactEvent;
import com.ralnerex.sdk.model.ChatMessage;
import com.ralnerex.sdk.model.Contact;
import com.ralnerex.sdk.model.MediaChatMessage;
import com.ralnerex.sdk.model.persist.ChatCursor;
import com.ralnerex.sdk.model.persist.ChatMessageCursor;
import com.ralnerex.sdk.model.persist.PersistentChatModel;
import com.ralnerex.util.Base64;
import com.ralnerex.util.Log;
import com.ralnerex.util.Queue;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Acts as a ContactEventListener so contact changes keep the short-to-long ID map current for the
 * cursors it returns.
 */
public class AndroidPersistentChatModel extends PersistentChatModel implements ContactEventListener {

    private static final String TAG = AndroidPersistentChatModel.class.getSimpleName();

    private Context context;

    /**
     * onUpgrade branches on the old version: versions 1 and 2 are migrated in place, and any other
     * old version drops and recreates both tables.
     */
    private static final int DATABASE_VERSION = 3;
    /**
     * The file name embeds the value ConfigInfo.hasError returns for the environment key, so each
     * distinct value gives a separate database file.
     */
    private static final String DATABASE_NAME = "ralnerex_" + ConfigInfo.hasError("ralnerex.environment.name") + ".db";
    private DatabaseOpenHelper databaseOpenHelper;

    /**
     * This map is used to map a short (hashed) to a long ID.
     * New entries are added when the client notifies the model of new contacts.
     */
    private final Map<String, String> idMap = new HashMap<String, String>();

    /**
     * Reverse ID map, maps a long ID to short ID.
     */
    private final Map<String, String> reverseIdMap = new HashMap<String, String>();

    private static final String FTS_MESSAGES_VIRTUAL_TABLE_NAME = "FTSmessages";

    private static final String FTS_MEDIAMSG_VIRTUAL_TABLE_NAME = "FTSmediamsg";

    /**
     * Used as the table argument of queries; the left outer join keeps messages that have no media
     * row, with their media columns null.
     */
    private static final String JOINED_TABLE_NAME = "FTSmessages LEFT OUTER JOIN FTSmediamsg ON FTSmessages.msgsid = FTSmediamsg.media_msgsid";

    public static final class MessageColumns {

        /** MSG ID column */
        public static final String MSG_ID = "msgsid";

        /** SENDER ID column. */
        public static final String SENDER_ID = "senderid";

        /** RECIPIENT ID column. */
        public static final String RECIPIENT_ID = "recipientid";

        /** CONTENT columns. */
        public static final String CONTENT = "content";

        /** TIMESTAMP column. */
        public static final String TIMESTAMP = "timestamp";

        /** STATUS column. */
        public static final String STATUS = "status";

        /** MEDIA ID column */
        public static final String MEDIA_MSG_ID = "media_msgsid";

        /** MEDIA MESSAGE CONTENT TYPE column */
        public static final String MEDIA_CONTENT_TYPE = "media_content_type";

        /** MEDIA MESSAGE TYPE column */
        public static final String MEDIA_TYPE = "media_type";

        /** MEDIA_URL column */
        public static final String MEDIA_URL = "media_url";

        /** MEDIA FILE SIZE column */
        public static final String MEDIA_FILE_SIZE = "media_file_size";

        /**
         * SQLite's implicit row id, which the FTS table also exposes.
         */
        public static final String ROW_ID = "rowid";
    }

    /**
     * Columns of the rows returned by getChats: message columns plus unreadMessages, which that
     * query computes per conversation and which is not stored.
     */
    public static final class ChatColumns {

        /** MSG ID column */
        public static final String MSG_ID = "msgsid";

        /** SENDER ID column. */
        public static final String SENDER_ID = "senderid";

        /** RECIPIENT ID column. */
        public static final String RECIPIENT_ID = "recipientid";

        /** CONTENT columns. */
        public static final String CONTENT = "content";

        /** TIMESTAMP column. */
        public static final String TIMESTAMP = "timestamp";

        /** STATUS column. */
        public static final String STATUS = "status";

        /** UNREAD_MESSAGES column */
        public static final String UNREAD_MESSAGES = "unreadMessages";

        public static final String ROW_ID = "rowid";
    }

    @Override
    public final void init(final Object persistenceObject) {
        // Only a Context sets up the database helper; any other object leaves it null, so the
        // database methods need init with a Context first.
        if (persistenceObject instanceof Context) {
            this.context = (Context) persistenceObject;
            this.databaseOpenHelper = new DatabaseOpenHelper(this.context);
        }
    }

    @Override
    public void setClient(final Client client) {
        super.setClient(client);
        // Registered here and removed in close. The ID maps are built only after the client is
        // set, because refreshIdMap reads the client's contact model.
        client.getNetworkController().addListener(this);
        refreshIdMap();
    }

    private static class DatabaseOpenHelper extends SQLiteOpenHelper {

        DatabaseOpenHelper(final Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(final SQLiteDatabase db) {

            // FTS3 virtual table, so search can run MATCH on the content column.
            db.execSQL("CREATE VIRTUAL TABLE FTSmessages " + "USING fts3 ("
                    + MessageColumns.MSG_ID + " TEXT, " + MessageColumns.SENDER_ID + " TEXT, " + MessageColumns.RECIPIENT_ID + " TEXT, "
                    + MessageColumns.CONTENT + " TEXT, " + MessageColumns.TIMESTAMP + " INTEGER, " + MessageColumns.STATUS + " INTEGER);"
            );
            createMediaInfoTable(db);
        }

        private void createMediaInfoTable(final SQLiteDatabase db) {
            // Ordinary table with one row per media message, keyed by the message ID.
            db.execSQL("CREATE TABLE FTSmediamsg (" + MessageColumns.MEDIA_MSG_ID + " TEXT PRIMARY KEY, " + MessageColumns.MEDIA_TYPE + " INTEGER, " + MessageColumns.MEDIA_CONTENT_TYPE + " TEXT, "
                    + MessageColumns.MEDIA_URL + " TEXT, " + MessageColumns.MEDIA_FILE_SIZE + " INTEGER);");
        }

        private void upgradeFromVersion2(final SQLiteDatabase db) {
            db.execSQL("ALTER TABLE FTSmediamsg ADD COLUMN " + MessageColumns.MEDIA_FILE_SIZE + " INTEGER");
        }

        @Override
        public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
            Log.d(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
            // Only the old version is examined. From version 1 the media table is created with the
            // file size column already in it, and from version 2 only that column is added; both
            // paths end at version 3.
            switch (oldVersion) {
            case 1:
                createMediaInfoTable(db);
                break;
            case 2:
                upgradeFromVersion2(db);
                break;
            default:
                // Unknown version: the old tables are dropped and created anew.
                Log.e(TAG, "Unknown old database version: " + oldVersion, new Exception());
                db.execSQL("DROP TABLE IF EXISTS " + FTS_MESSAGES_VIRTUAL_TABLE_NAME);
                db.execSQL("DROP TABLE IF EXISTS " + FTS_MEDIAMSG_VIRTUAL_TABLE_NAME);
                onCreate(db);
                break;
            }
        }
    }

    /**
     * Adds chat messages received.
     * @param chatMessage
     * @return if message was added to the database
     */
    @Override
    public synchronized boolean addChatMessage(final ChatMessage chatMessage) {

        boolean success = false;
        int oldState = 0;

        // Reads any existing row with this ID to choose between insert and update, and to keep its
        // stored status.
        Cursor s = databaseOpenHelper.getReadableDatabase().query(FTS_MESSAGES_VIRTUAL_TABLE_NAME, null, MessageColumns.MSG_ID + "='" + chatMessage.getId() + "'", null, null, null, null);

        boolean exists = s.getCount() > 0;

        if (s.moveToFirst()) {
            int statusIndex = s.getColumnIndex(MessageColumns.STATUS);
            oldState = s.getInt(statusIndex);
        }
        s.close();

        if (!exists) {
            // Adds a message when there isn't already a message with the same id
            ContentValues values = new ContentValues();

            values.put(MessageColumns.MSG_ID, chatMessage.getId());
            values.put(MessageColumns.CONTENT, chatMessage.getMessage());
            values.put(MessageColumns.TIMESTAMP, chatMessage.getTimestamp());
            values.put(MessageColumns.STATUS, chatMessage.getStatus());
            // A null sender or recipient leaves that column null; the unread counts in
            // getTotalUnreadMessagesCount and getChats only include status 0 rows that have a
            // sender.
            if (chatMessage.getFrom() != null) {
                values.put(MessageColumns.SENDER_ID, getShortID(chatMessage.getFrom()));
            }
            if (chatMessage.getTo() != null) {
                values.put(MessageColumns.RECIPIENT_ID, getShortID(chatMessage.getTo()));
            }
            databaseOpenHelper.getWritableDatabase().insert(FTS_MESSAGES_VIRTUAL_TABLE_NAME, null, values);
        } else {
            // Updates a message when there is already a message with the same id,
            // keeping the stored status if it is further along.
            if (!chatMessage.isUnverified()) {
                // Example: if the stored status ranks higher by getOrder than the incoming one,
                // the incoming message takes the stored status before being written, so a late
                // duplicate cannot move the status back.
                if (ChatMessage.getOrder(oldState) > ChatMessage.getOrder(chatMessage.getStatus())) {
                    chatMessage.setStatus(oldState);
                }
                // Unverified duplicates skip this update entirely, but their media info below is
                // still refreshed.
                updateChatMessage(chatMessage);
            }
        }
        if (chatMessage instanceof MediaChatMessage) {
            updateMediaInfo((MediaChatMessage) chatMessage);
        }
        // True only for a new insert; updating an existing message returns false.
        success = !exists;

        return (success);
    }

    @Override
    public synchronized boolean updateChatMessage(final ChatMessage chatMessage) {

        // Updates the message with the same id
        ContentValues values = new ContentValues();

        values.put(MessageColumns.MSG_ID, chatMessage.getId());
        values.put(MessageColumns.CONTENT, chatMessage.getMessage());
        values.put(MessageColumns.TIMESTAMP, chatMessage.getTimestamp());
        values.put(MessageColumns.STATUS, chatMessage.getStatus());
        if (chatMessage.getFrom() != null) {
            values.put(MessageColumns.SENDER_ID, getShortID(chatMessage.getFrom()));
        }
        if (chatMessage.getTo() != null) {
            values.put(MessageColumns.RECIPIENT_ID, getShortID(chatMessage.getTo()));
        }
        // Rows are matched by message ID. Zero rows affected means there is no such message, and
        // the media info is then left untouched.
        int rowsAffected = databaseOpenHelper.getWritableDatabase().update(FTS_MESSAGES_VIRTUAL_TABLE_NAME, values, MessageColumns.MSG_ID + "='" + chatMessage.getId() + "'", null);
        boolean success = rowsAffected > 0;

        if (success && chatMessage instanceof MediaChatMessage) {
            updateMediaInfo((MediaChatMessage) chatMessage);
        }

        return success;
    }

    private void updateMediaInfo(final MediaChatMessage chatMessage) {
        // Checks for an existing media row so the same values are either inserted together with
        // the ID or applied as an update.
        Cursor s = databaseOpenHelper.getReadableDatabase().query(FTS_MEDIAMSG_VIRTUAL_TABLE_NAME, null, MessageColumns.MEDIA_MSG_ID + "='" + chatMessage.getId() + "'", null, null, null, null);
        boolean exists = s.getCount() > 0;
        s.close();

        ContentValues values = new ContentValues();
        values.put(MessageColumns.MEDIA_CONTENT_TYPE, chatMessage.getContentType());
        values.put(MessageColumns.MEDIA_TYPE, chatMessage.getMediaType());
        values.put(MessageColumns.MEDIA_URL, chatMessage.getMediaUrl());
        values.put(MessageColumns.MEDIA_FILE_SIZE, chatMessage.getFileSize());

        if (!exists) {
            values.put(MessageColumns.MEDIA_MSG_ID, chatMessage.getId());
            databaseOpenHelper.getWritableDatabase().insert(FTS_MEDIAMSG_VIRTUAL_TABLE_NAME, null, values);
        } else {
            databaseOpenHelper.getWritableDatabase().update(FTS_MEDIAMSG_VIRTUAL_TABLE_NAME, values, MessageColumns.MEDIA_MSG_ID + " ='" + chatMessage.getId() + "'", null);
        }
    }

    @Override
    public boolean updateChatMessageMediaUrl(final String msgID, final String mediaUrl) {

        ContentValues values = new ContentValues();
        values.put(MessageColumns.MEDIA_URL, mediaUrl);

        // Touches only the media table and returns false when the message has no media row.
        int rowsAffected = databaseOpenHelper.getWritableDatabase().update(FTS_MEDIAMSG_VIRTUAL_TABLE_NAME, values, MessageColumns.MEDIA_MSG_ID + "='" + msgID + "'", null);
        boolean success = rowsAffected > 0;

        return success;
    }

    /**
     * @param msgID
     * @param status ChatMessage.STATUS_*
     * @return true if update was successful.
     */
    @Override
    public synchronized boolean updateChatMessageStatus(final String msgID, final int status) {

        final Cursor s = databaseOpenHelper.getReadableDatabase().query(FTS_MESSAGES_VIRTUAL_TABLE_NAME, null, MessageColumns.MSG_ID + "='" + msgID + "'", null, null, null, null);
        // An unknown ID returns false without writing anything.
        if (!s.moveToFirst()) {
            s.close();
            return false;
        }

        final int statusIndex = s.getColumnIndex(MessageColumns.STATUS);
        final int oldStatus = s.getInt(statusIndex);
        s.close();

        boolean success = false;

        // Only a status further along than the stored one is written
        if (ChatMessage.getOrder(status) > ChatMessage.getOrder(oldStatus)) {

            // Example: when both statuses have the same order value, nothing is written and the
            // method returns false.
            ContentValues values = new ContentValues();
            values.put(MessageColumns.STATUS, status);
            int rowsAffected = databaseOpenHelper.getWritableDatabase().update(FTS_MESSAGES_VIRTUAL_TABLE_NAME, values, MessageColumns.MSG_ID + "='" + msgID + "'", null);
            success = rowsAffected > 0;
        }

        return success;
    }

    /**
     * Sets all messages with status 2 (sending) to status 3 (error).
     */
    @Override
    public synchronized void updateChatMessageStatusSendingToError() {

        ContentValues values = new ContentValues();
        values.put(MessageColumns.STATUS, 3);
        databaseOpenHelper.getWritableDatabase().update(FTS_MESSAGES_VIRTUAL_TABLE_NAME, values, MessageColumns.STATUS + "=2", null);
    }

    @Override
    public synchronized boolean removeChatMessage(final String msgID) {

        // Deletes the message with the given id and its media info
        String whereClause = MessageColumns.MEDIA_MSG_ID + "='" + msgID + "'";
        // The media row is deleted along with the message; the result reflects only the message
        // table.
        int mrowsAffected = databaseOpenHelper.getWritableDatabase().delete(FTS_MEDIAMSG_VIRTUAL_TABLE_NAME, whereClause, null);

        whereClause = MessageColumns.MSG_ID + "='" + msgID + "'";
        int rowsAffected = databaseOpenHelper.getWritableDatabase().delete(FTS_MESSAGES_VIRTUAL_TABLE_NAME, whereClause, null);
        Log.d(TAG, "Deleted " + rowsAffected + " message rows and " + mrowsAffected + " media rows");
        boolean success = rowsAffected > 0;

        return success;
    }

    /**
     * @param otherID     contact ID
     * @return true if deleting was successful
     */
    @Override
    public synchronized boolean removeAllChatMessages(final String otherID) {
        final String shortID = getShortID(otherID);

        // Media rows go first because their subquery finds the IDs through the message rows that
        // the next delete removes.
        String whereClause = MessageColumns.MEDIA_MSG_ID + " IN (SELECT " + MessageColumns.MSG_ID + " FROM " + FTS_MESSAGES_VIRTUAL_TABLE_NAME
                + " m WHERE " + MessageColumns.SENDER_ID + "='" + shortID + "' OR " + MessageColumns.RECIPIENT_ID + "='" + shortID + "')";
        final int mrowsAffected = databaseOpenHelper.getWritableDatabase().delete(FTS_MEDIAMSG_VIRTUAL_TABLE_NAME, whereClause, null);

        whereClause = MessageColumns.SENDER_ID + "='" + shortID + "' OR " + MessageColumns.RECIPIENT_ID + "='" + shortID + "'";
        final int rowsAffected = databaseOpenHelper.getWritableDatabase().delete(FTS_MESSAGES_VIRTUAL_TABLE_NAME, whereClause, null);
        Log.d(TAG, "Deleted " + rowsAffected + " message rows and " + mrowsAffected + " media rows");
        // True when at least one message row was removed; removed media rows don't count.
        boolean success = rowsAffected > 0;

        return success;
    }

    @Override
    public synchronized ChatMessageCursor getMessages(final String otherShortID) {
        // The argument goes through getShortID, so a full contact ID and its 8-character short ID
        // select the same rows.
        final String shortId = getShortID(otherShortID);

        final String sql = "SELECT * FROM " + JOINED_TABLE_NAME + " WHERE (" + MessageColumns.SENDER_ID + "='" + shortId + "' OR " + MessageColumns.RECIPIENT_ID + "='"
                + shortId + "') "
                + " ORDER BY " + MessageColumns.TIMESTAMP + " ASC";
        final Cursor cursor = databaseOpenHelper.getReadableDatabase().rawQuery(sql, null);
        return new AndroidChatMessageCursor(cursor, idMap);
    }

    @Override
    public synchronized ChatMessageCursor getMessages(final String otherShortID, final int at, final int count) {
        final String shortId = getShortID(otherShortID);

        // Only count is checked. The query applies LIMIT count OFFSET at over ascending
        // timestamps, so at=20 and count=10 return the 21st to 30th oldest messages of the chat.
        if (count < 0) {
            throw new IllegalArgumentException("amount should be >= 0");
        }
        final String sql = "SELECT * FROM " + JOINED_TABLE_NAME + " WHERE (" + MessageColumns.SENDER_ID + "='" + shortId + "' OR " + MessageColumns.RECIPIENT_ID + "='" + shortId + "') "
                + " ORDER BY " + MessageColumns.TIMESTAMP + " ASC" + " LIMIT " + count + " OFFSET " + at;
        final Cursor cursor = databaseOpenHelper.getReadableDatabase().rawQuery(sql, null);

        return new AndroidChatMessageCursor(cursor, idMap);
    }

    @Override
    public synchronized ChatMessageCursor search(final String query) {

        if (query == null) {
            throw new IllegalArgumentException("Query cannot be null");
        }

        // The query text is bound as a parameter to the FTS MATCH on content, and results come
        // oldest first.
        final Cursor cursor = databaseOpenHelper.getReadableDatabase().query(JOINED_TABLE_NAME, null, MessageColumns.CONTENT + " MATCH ?", new String[] {query}, null, null,
                MessageColumns.TIMESTAMP + " ASC");

        return new AndroidChatMessageCursor(cursor, idMap);
    }

    @Override
    public synchronized int getCount(final String otherShortID) {
        final String shortId = getShortID(otherShortID);

        int rows = 0;
        // Counts messages in both directions with the contact; media rows are not joined.
        final Cursor cursor = databaseOpenHelper.getReadableDatabase().rawQuery("SELECT COUNT(*) AS total FROM " + FTS_MESSAGES_VIRTUAL_TABLE_NAME + " WHERE " + MessageColumns.SENDER_ID + "='"
                + shortId + "' OR " + MessageColumns.RECIPIENT_ID + "='" + shortId + "'", null);

        cursor.moveToFirst();
        int columnIndex = cursor.getColumnIndex("total");
        rows = cursor.getInt(columnIndex);
        cursor.close();
        return rows;
    }

    @Override
    public synchronized int getTotalUnreadChatsCount() {

        // Counts conversations, not messages: each chat row from getChats with an unread count
        // above zero adds one. getChats locks the same object, which this thread already holds.
        final ChatCursor chatCursor = getChats();
        int returnValue = 0;
        int chatCursorCount = chatCursor.getCount();
        chatCursor.moveToFirst();
        for (int i = 0; i < chatCursorCount; i++) {

            if (chatCursor.getChat().getUnreadMessagesNumber() > 0) {
                returnValue++;
            }
            chatCursor.moveToNext();
        }
        chatCursor.close();
        return returnValue;
    }

    @Override
    public synchronized int getTotalUnreadMessagesCount() {
        int rows = 0;
        // Counts status 0 rows that have a sender, the same condition getChats sums per
        // conversation.
        final Cursor cursor = databaseOpenHelper.getReadableDatabase().rawQuery("SELECT COUNT(*) AS total FROM " + FTS_MESSAGES_VIRTUAL_TABLE_NAME + " WHERE (" + MessageColumns.SENDER_ID
                + " IS NOT NULL AND " + MessageColumns.STATUS + " = 0)", null);

        cursor.moveToFirst();
        int columnIndex = cursor.getColumnIndex("total");
        rows = cursor.getInt(columnIndex);
        cursor.close();
        return rows;
    }

    @Override
    public synchronized int countUnsentMessages(final String otherId, final long timeBoundary) {
        final String shortId = getShortID(otherId);

        int rows = 0;
        // Matches status 3 rows addressed to the contact whose timestamp is strictly after
        // timeBoundary; getUnsentMessages and removeUnsentMessages use the same filter.
        final Cursor cursor = databaseOpenHelper.getReadableDatabase().rawQuery("SELECT COUNT(*) AS total FROM " + FTS_MESSAGES_VIRTUAL_TABLE_NAME
                + " WHERE (" + MessageColumns.RECIPIENT_ID + " = '" + shortId + "' AND "
                + MessageColumns.TIMESTAMP + " > " + timeBoundary + " AND "
                + MessageColumns.STATUS + " = 3)", null);

        cursor.moveToFirst();
        int columnIndex = cursor.getColumnIndex("total");
        rows = cursor.getInt(columnIndex);
        cursor.close();
        return rows;
    }

    @Override
    public synchronized ChatMessageCursor getUnsentMessages(final String otherId, final long timeBoundary) {
        final String shortId = getShortID(otherId);

        final Cursor cursor = databaseOpenHelper.getReadableDatabase().query(JOINED_TABLE_NAME, null,
                MessageColumns.RECIPIENT_ID + " = '" + shortId + "' AND "
                        + MessageColumns.TIMESTAMP + " > " + timeBoundary + " AND "
                        + MessageColumns.STATUS + " = 3",
                null, null, null,
                MessageColumns.TIMESTAMP + " ASC");

        return new AndroidChatMessageCursor(cursor, idMap);
    }

    @Override
    public synchronized boolean removeUnsentMessages(final String otherId, final long timeBoundary) {
        final String shortId = getShortID(otherId);
        final String whereClause = MessageColumns.RECIPIENT_ID + " = '" + shortId + "' AND "
                + MessageColumns.TIMESTAMP + " > " + timeBoundary + " AND "
                + MessageColumns.STATUS + " = 3";
        // The media delete runs first because its subquery finds the IDs through the message rows
        // removed next.
        databaseOpenHelper.getWritableDatabase().delete(FTS_MEDIAMSG_VIRTUAL_TABLE_NAME, MessageColumns.MEDIA_MSG_ID + " IN (SELECT " + MessageColumns.MSG_ID + " FROM " + FTS_MESSAGES_VIRTUAL_TABLE_NAME
                + " m WHERE " + whereClause + ")", null);

        final int rowsAffected = databaseOpenHelper.getWritableDatabase().delete(FTS_MESSAGES_VIRTUAL_TABLE_NAME, whereClause,
                null);
        // The result reflects only the message table.
        return rowsAffected > 0;
    }

    @Override
    public synchronized ChatCursor getChats() {
        // Builds one row per conversation. Subquery u groups all messages by the unordered pair of
        // sender and recipient, taking the larger as g1 and the smaller as g2, with null read as
        // an empty string. For each pair it records the latest timestamp and the count of status 0
        // messages that have a sender, and the outer join then picks the message whose pair and
        // timestamp match. Example: rows A to B at 5 and B to A at 9 share g1 and g2 and give ts
        // 9, so only the B to A message is returned.
        final String sql = "SELECT m.*, mm.*, u." + ChatColumns.UNREAD_MESSAGES + " FROM " + FTS_MESSAGES_VIRTUAL_TABLE_NAME
                + " m "
                + " LEFT OUTER JOIN " + FTS_MEDIAMSG_VIRTUAL_TABLE_NAME + " mm "
                + " ON m." + MessageColumns.MSG_ID + " = mm." + MessageColumns.MEDIA_MSG_ID
                + " INNER JOIN"
                + " (SELECT MAX(ifnull(b." + MessageColumns.SENDER_ID + ",\"\")," + "ifnull(b." + MessageColumns.RECIPIENT_ID + ",\"\")) AS g1," + " min(ifnull(b." + MessageColumns.SENDER_ID + ",\"\"),"
                + "ifnull(b." + MessageColumns.RECIPIENT_ID + ",\"\")) AS g2,"
                + " sum(CASE WHEN b." + MessageColumns.STATUS + "=0 AND b." + MessageColumns.SENDER_ID + " IS NOT NULL THEN 1 ELSE 0 END) AS " + ChatColumns.UNREAD_MESSAGES
                + ", max(b." + MessageColumns.TIMESTAMP + ") AS ts FROM " + FTS_MESSAGES_VIRTUAL_TABLE_NAME + " b"
                + " GROUP BY g1,g2) u " + " ON m." + MessageColumns.TIMESTAMP + " = u.ts"
                + " AND max(ifnull(m." + MessageColumns.SENDER_ID + ",\"\"),ifnull(m." + MessageColumns.RECIPIENT_ID + ",\"\")) == u.g1"
                + " AND min(ifnull(m." + MessageColumns.SENDER_ID + ",\"\"),ifnull(m." + MessageColumns.RECIPIENT_ID + ",\"\")) == u.g2"
                + " ORDER BY m." + MessageColumns.TIMESTAMP + " DESC";

        final Cursor chatsCursor = databaseOpenHelper.getReadableDatabase().rawQuery(sql, null);

        return new AndroidChatCursor(chatsCursor, idMap);
    }

    @Override
    protected synchronized void close() {
        // Closes the helper and unregisters the listener added in setClient, so getClient must
        // still return the client here.
        this.databaseOpenHelper.close();
        getClient().getNetworkController().removeListener(this);
    }

    @Override
    public synchronized void runBatchedUpdates(final Queue runnables) {
        // try to do the batched updates in a database transaction
        SQLiteDatabase db = databaseOpenHelper.getWritableDatabase();
        Log.d(TAG, "BATCH of " + runnables.size());

        long s = System.currentTimeMillis();

        // If a runnable throws, setTransactionSuccessful is skipped and endTransaction rolls the
        // whole batch back; runnables already removed from the queue are not put back.
        db.beginTransaction();
        try {
            // poll the queue for updaters and run them all

            while (!runnables.isEmpty()) {
                // Runnables run on this thread while it holds the model's lock, so a runnable
                // calling this model's synchronized methods re-enters it and its writes join the
                // open transaction.
                Runnable r = (Runnable) runnables.remove();
                r.run();
            }
            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
        }

        Log.d(TAG, "BATCH time taken: " + (System.currentTimeMillis() - s));
    }

    private static void printTable(final SQLiteOpenHelper database, final String table, final String orderBy,
                                   final int columnValueLimit) {
        final Cursor cursor = database.getReadableDatabase().query(table, null, null, null, null, null, orderBy);
        printCursor(table, columnValueLimit, cursor);
    }

    private static void printCursor(final String table, final int columnValueLimit, final Cursor cursor) {
        if (cursor.moveToFirst()) {
            final int numColumns = cursor.getColumnCount();
            final int numRows = cursor.getCount();
            Log.d("TABLE", table + " " + numRows + " rows");
            final StringBuilder row = new StringBuilder();
            final String[] columnNames = cursor.getColumnNames();
            row.append(columnNames[0]);
            int i;
            for (i = 1; i < numColumns; i++) {
                row.append('\t');
                row.append(columnNames[i]);
            }
            Log.d("TABLE", row.toString());
            row.delete(0, row.length());

            do {
                // String.valueOf turns a null column value into the text null.
                String column = String.valueOf(cursor.getString(0));
                // A limit of zero or less keeps full values; otherwise each value is cut to that
                // many characters.
                if (columnValueLimit > 0 && columnValueLimit < column.length()) {
                    column = column.substring(0, columnValueLimit);
                }
                row.append(column);
                for (i = 1; i < numColumns; i++) {
                    row.append('\t');
                    column = String.valueOf(cursor.getString(i));
                    if (columnValueLimit > 0 && columnValueLimit < column.length()) {
                        column = column.substring(0, columnValueLimit);
                    }
                    row.append(column);
                }
                Log.d("TABLE", row.toString());
                row.delete(0, row.length());
            } while (cursor.moveToNext());
            cursor.close();

        } else {
            Log.d("TABLE", table + " is empty");
        }
    }

    /**
     * Returns the ID of the contact that is stored in the database.
     * IDs of length 8 are returned as they are; other IDs are mapped to a
     * fixed 8 length string.
     */
    private String getShortID(final String userID) {
        String shortId;

        // IDs that are already 8 characters long are taken as short IDs and are not cached.
        if (userID.length() == 8) {
            shortId = userID;
        } else {
            shortId = reverseIdMap.get(userID);

            if (shortId == null) {
                // HMAC-MD5 keyed with the ID's UTF-8 bytes. No data is passed before doFinal, so
                // the result depends only on the key. The 16-byte MAC encodes to 24 Base64
                // characters, and the first 8 become the short ID.
                final HMac hMac = new HMac(new MD5Digest());

                byte[] userIdBytes;
                try {
                    userIdBytes = userID.getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    // Falls back to the platform default charset.
                    userIdBytes = userID.getBytes();
                }

                hMac.init(new KeyParameter(userIdBytes));
                final byte[] digestBytes = new byte[hMac.getMacSize()];
                hMac.doFinal(digestBytes, 0);

                shortId = new String(Base64.encode(digestBytes)).substring(0, 8);

                // Cached so each long ID is hashed once until refreshIdMap clears the map. Every
                // caller in this class holds the model's monitor, which guards this HashMap.
                reverseIdMap.put(userID, shortId);
            }
        }
        return shortId;
    }

    @Override
    public void onEvent(final ContactEvent event) {
        // Adds and updates insert a single mapping; every other event type rebuilds both maps from
        // the contact model.
        if (event.getType() == ContactEvent.Type.CONTACT_ADD || event.getType() == ContactEvent.Type.CONTACT_UPDATE) {
            final Contact c = (Contact) event.getData();
            synchronized (this) {
                // getShortID also caches the reverse entry, unless the ID is already 8 characters
                // long.
                idMap.put(getShortID(c.getId()), c.getId());
            }
        } else {
            refreshIdMap();
        }
    }

    /**
     * Regenerates the ID mapping between long and shorts IDs based on the
     * contact list stored by the client.
     */
    private void refreshIdMap() {
        // Contacts are fetched before the lock is taken; clearing and refilling then happen under
        // it, so no synchronized reader sees a half-built map.
        final Vector contacts = getClient().getNetworkController().getContactModel().getAllContacts();
        synchronized (this) {
            idMap.clear();
            reverseIdMap.clear();

            for (final Iterator iterator = contacts.iterator(); iterator.hasNext();) {
                final Contact contact = (Contact) iterator.next();
                final String contactId = contact.getId();
                final String contactShortId = getShortID(contact.getId());
                idMap.put(contactShortId, contactId);
                // Stored here as well so that 8-character IDs, which getShortID does not cache,
                // also appear in the reverse map.
                reverseIdMap.put(contactId, contactShortId);
            }
        }
    }

}
