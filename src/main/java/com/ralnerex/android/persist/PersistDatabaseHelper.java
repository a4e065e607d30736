/*
 * Creates and upgrades the app's SQLite schema for messages, conversations, contacts, contact
 * session info and stickers, using Android's SQLiteOpenHelper. A new database gets the full
 * current schema from createTables. An existing one goes through onUpgrade, which chooses a path
 * from its old version: versions 1 to 3 each run their own steps, 4 to 6 and unknown versions are
 * dropped and rebuilt, and 7 to 14 fall through every later step. The table helpers use CREATE ...
 * IF NOT EXISTS, so several paths can call them on tables that may already exist. convertDatabase
 * rebuilds the messages table and passes the database to ChatHistorySyncer before it drops
 * temporary and older tables.
 */
package com.ralnerex.android.persist;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.v4.app.FragmentActivity;

import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.android.xms.ui.dialog.UpgradeDatabaseDialog;
import com.ralnerex.sdk.model.ContactField;
import com.ralnerex.sdk.model.PresenceField;
import com.ralnerex.util.ErrorReporter;
import com.ralnerex.util.Log2;
import com.ralnerex.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

class PersistDatabaseHelper extends SQLiteOpenHelper {

    private static final String LOG_TAG = PersistDatabaseHelper.class.getSimpleName();
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases. An old version of
     * 15 has no case in the switch, so after another raise it would reach default, which drops
     * every table.
     */
    private static final int DATABASE_VERSION = 15;

    PersistDatabaseHelper(final Context context) {
        // The name comes from DatabaseManager, and the null argument selects the default cursor
        // factory.
        super(context, DatabaseManager.DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        // SQLiteOpenHelper calls this only when the database file does not exist yet, so it builds
        // the current schema directly with no migration.
        createTables(db);
    }

    @Override
    public void onOpen(final SQLiteDatabase db) {
        super.onOpen(db);
        Log2.debug(LOG_TAG, "Opening database: " + db);
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, int oldVersion, final int newVersion) {
        // With DATABASE_VERSION at 15, the dialog is shown only for old versions up to 13. A
        // one-step upgrade from 14 runs without it.
        if (oldVersion < DATABASE_VERSION - 1) {
            try {
                XmsControl xmsControl = XmsControl.getInstance();
                // Waits for an activity to host the dialog. Because of the post-decrement, a null
                // activity keeps looping while i counts from 10 down to 1, and the check at 0
                // falls to break: 11 sleeps of 200 ms, about 2.2 seconds, after which the upgrade
                // goes on without a dialog.
                int i = 10;
                while (true) {
                    FragmentActivity fragmentActivity = xmsControl.getFragmentActivity();
                    if (fragmentActivity == null) {
                        try {
                            Thread.sleep(200L);
                        } catch (InterruptedException e) {
                            // ignored, retry
                        }
                        if (i-- > 0) {
                            continue;
                        }
                    } else {
                        UpgradeDatabaseDialog dialog = new UpgradeDatabaseDialog();
                        // Only the dialog is started here. The schema steps below run straight
                        // after, on this same thread.
                        dialog.show(fragmentActivity.getSupportFragmentManager(), UpgradeDatabaseDialog.class.getSimpleName());
                    }
                    break;
                }
            } catch (Throwable t) {
                // Catching Throwable means a failure to show the dialog only gets logged and never
                // stops the schema upgrade that follows.
                Log2.error(LOG_TAG, "Problem displaying upgrade dialog", t);
            }
        }

        Log2.debug(LOG_TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);

        // Cases 1 to 3 are self-contained and end in break. From case 7 onward there is no break
        // until case 14, so each old version runs its own step and every later one.
        switch (oldVersion) {
            case 1:
                // Version 1 has no FTSmediamsg table, so it is created here with both size
                // columns. Cases 2 and 3 only add the columns they lack.
                db.execSQL("CREATE TABLE IF NOT EXISTS FTSmediamsg (" +
                        "media_msgsid TEXT PRIMARY KEY, media_type INTEGER, media_content_type TEXT, media_url TEXT," +
                        " media_file_size INTEGER, media_file_size_encoded INTEGER" +
                        ");"
                );

                // The order matters here. FTSmessages must still exist to be copied.
                // convertDatabase later indexes contacts and drops FTSlocationmsg and
                // conversation_events, so createConversationEventsTable must make those tables
                // first.
                migrateFtsMessages(db);

                createConversationEventsTable(db);

                convertDatabase(db);

                // convertDatabase creates conversations without is_favorite, so the column is
                // added after it.
                db.execSQL("ALTER TABLE conversations ADD COLUMN is_favorite BOOLEAN");
                break;
            case 2:
                // A version 2 database has FTSmediamsg but lacks both size columns.
                db.execSQL("ALTER TABLE FTSmediamsg ADD COLUMN media_file_size INTEGER");
                db.execSQL("ALTER TABLE FTSmediamsg ADD COLUMN media_file_size_encoded INTEGER");
                migrateFtsMessages(db);
                createConversationEventsTable(db);
                convertDatabase(db);
                db.execSQL("ALTER TABLE conversations ADD COLUMN is_favorite BOOLEAN");
                break;
            case 3:
                // A version 3 database already has media_file_size and lacks only the encoded
                // size.
                db.execSQL("ALTER TABLE FTSmediamsg ADD COLUMN media_file_size_encoded INTEGER");
                migrateFtsMessages(db);
                createConversationEventsTable(db);
                convertDatabase(db);
                db.execSQL("ALTER TABLE conversations ADD COLUMN is_favorite BOOLEAN");
                break;
            case 4:
            // Data from versions 4 to 6 is not migrated. Every table is dropped and rebuilt empty.
            case 5:
            case 6:
                // drop all tables and start fresh
                dropAllTables(db);
                createTables(db);
                break;
            // Example of the fall-through: an old version of 9 adds INVITED, then URL, makes the
            // location table, normalizes contacts, runs convertDatabase and the stickers and
            // favourites step, and stops at the break in case 14.
            case 7:
                db.execSQL("ALTER TABLE FTSmediamsg ADD COLUMN media_file_size_encoded INTEGER");
            case 8:
                db.execSQL("ALTER TABLE conversation_events ADD COLUMN msg_params BOOLEAN");
            case 9:
                db.execSQL("ALTER TABLE contacts ADD COLUMN " + ContactColumns.INVITED + " BOOLEAN");
            case 10:
                db.execSQL("ALTER TABLE contacts ADD COLUMN " + ContactColumns.URL + " TEXT");
            case 11:
                createLocationTable(db);
            // Normalization rebuilds contacts and contacts_session_info with the column names from
            // ContactColumns and SessionInfoColumns. The data is copied from the old columns,
            // whose names are the SDK field names lowercased.
            case 12: {
                Log2.debug(LOG_TAG, "Database normalization started...");
                try {
                    // The renames, creates and copies below commit together only if
                    // setTransactionSuccessful is reached.
                    db.beginTransaction();

                    // The rename keeps the old rows as the copy source and frees the name, so the
                    // CREATE ... IF NOT EXISTS that follows really makes a new table.
                    db.execSQL("ALTER TABLE contacts RENAME TO tmp_contacts;");

                    db.execSQL("CREATE TABLE IF NOT EXISTS contacts (rowid INTEGER PRIMARY KEY, "
                            + ContactColumns.CONTACT_ID + " TEXT, shortid TEXT, " + ContactColumns.FACEBOOK_ID + " TEXT, " + ContactColumns.DISPLAY_NAME + " TEXT, " + ContactColumns.STATUS_MESSAGE + " TEXT, "
                            + ContactColumns.PHONE_NUMBER + " TEXT, " + ContactColumns.PICTURE_URL + " TEXT, " + ContactColumns.TYPE + " TEXT, "
                            + ContactColumns.AUTOADD_TIME + " INTEGER, "
                            + ContactColumns.REQUEST + " BOOLEAN, "
                            + ContactColumns.REJECTED + " BOOLEAN, "
                            + ContactColumns.OUT_OF_SYNC + " BOOLEAN, "
                            + ContactColumns.DELETED + " BOOLEAN, "
                            + ContactColumns.BLOCKED + " BOOLEAN, "
                            + ContactColumns.MUTED + " BOOLEAN, "
                            + ContactColumns.ACC_DELETED + " BOOLEAN, "
                            + ContactColumns.flagColumn + " BOOLEAN, "
                            + ContactColumns.LAST_CONVERSATION + " TEXT,"
                            + ContactColumns.INVITED + " BOOLEAN,"
                            + ContactColumns.URL + " TEXT);");

                    db.execSQL("CREATE INDEX IF NOT EXISTS ContactsTableIndex1 ON contacts(shortid);");

                    db.execSQL("CREATE INDEX IF NOT EXISTS ContactsTableIndex2 ON contacts(" + ContactColumns.CONTACT_ID + ");");


                    try {
                        // Columns are matched by position between the two lists. For example, the
                        // SUGGESTED field's column is copied into flagColumn.
                        db.execSQL("INSERT INTO " +
                                " contacts (" + ContactColumns.CONTACT_ID + ", shortid, " + ContactColumns.FACEBOOK_ID +
                                ", " + ContactColumns.DISPLAY_NAME + " , " + ContactColumns.STATUS_MESSAGE + ", " + ContactColumns.PHONE_NUMBER +
                                ", " + ContactColumns.PICTURE_URL + ", " + ContactColumns.TYPE + ", " + ContactColumns.AUTOADD_TIME +
                                ", " + ContactColumns.REQUEST + ", " + ContactColumns.REJECTED + ", " + ContactColumns.OUT_OF_SYNC +
                                ", " + ContactColumns.DELETED + ", " + ContactColumns.BLOCKED + ", " + ContactColumns.MUTED + ", "
                                + ContactColumns.ACC_DELETED + ", " + ContactColumns.flagColumn + ", " + ContactColumns.LAST_CONVERSATION +
                                "," + ContactColumns.INVITED + ", " + ContactColumns.URL + " )" +
                                "SELECT " + ContactField.USER_ID.getName().toLowerCase(Locale.US) + ",shortid, "
                                + ContactField.FACEBOOK_ID.getName().toLowerCase(Locale.US) + "," + ContactField.DISPLAY_NAME.getName().toLowerCase(Locale.US) + ", "
                                + ContactField.STATUS_MESSAGE.getName().toLowerCase(Locale.US) + ", "
                                + ContactField.PHONE_NUMBER.getName().toLowerCase(Locale.US) + ", "
                                + ContactField.PICTURE_URL.getName().toLowerCase(Locale.US) + ", "
                                + ContactField.TYPE.getName().toLowerCase(Locale.US) + ", "
                                + ContactField.AUTOADD_TIME.getName().toLowerCase(Locale.US) + ", "
                                + ContactField.REQUEST.getName().toLowerCase(Locale.US) + ", "
                                + ContactField.REJECTED.getName().toLowerCase(Locale.US) + ", "
                                + ContactField.OUT_OF_SYNC.getName().toLowerCase(Locale.US) + ", "
                                + ContactField.DELETED.getName().toLowerCase(Locale.US) + ", "
                                + ContactField.BLOCKED.getName().toLowerCase(Locale.US) + ", "
                                + ContactField.MUTED.getName().toLowerCase(Locale.US) + ", "
                                + ContactField.ACC_DELETED.getName().toLowerCase(Locale.US) + ", "
                                + ContactField.SUGGESTED.getName().toLowerCase(Locale.US) + ", "
                                + ContactField.LAST_CONVERSATION.getName().toLowerCase(Locale.US) + ", "
                                + ContactField.INVITED.getName().toLowerCase(Locale.US) + ", "
                                + ContactField.URL.getName().toLowerCase(Locale.US) + " FROM tmp_contacts;"); //copy contacts data
                        db.execSQL("DROP TABLE tmp_contacts;");
                    } catch (SQLiteException e) {
                        // If the copy fails, the new table is dropped and the old one is renamed
                        // back, so contacts keeps its previous layout and rows. The exception is
                        // reported, not rethrown, so the transaction can still commit.
                        ErrorReporter.report("SQLiteException normalizing contacts", Arrays.toString(e.getStackTrace()), LOG_TAG);
                        db.execSQL("DROP TABLE contacts;");
                        db.execSQL("ALTER TABLE tmp_contacts RENAME TO contacts;");
                    }

                    // The same rename, create and copy as for contacts.
                    // createContactsSessionInfoTable can only create a new table because the old
                    // one was renamed away first.
                    db.execSQL("ALTER TABLE contacts_session_info RENAME TO tmp_contacts_session_info;");

                    createContactsSessionInfoTable(db);

                    try {
                        db.execSQL("INSERT INTO " +
                                " contacts_session_info (" + SessionInfoColumns.sessionContactIdColumn +
                                ", shortid, " + SessionInfoColumns.booleanColumnOne + ", " + SessionInfoColumns.booleanColumnTwo +
                                " , " + SessionInfoColumns.integerColumnOne + ", " + SessionInfoColumns.integerColumnTwo + ", " + SessionInfoColumns.integerColumnThree +
                                ", " + SessionInfoColumns.booleanColumnThree + " )" +
                                "SELECT " + ContactField.USER_ID.getName().toLowerCase(Locale.US) + ", shortid, "
                                + PresenceField.PUSH_ENABLED.getName().toLowerCase(Locale.US) + ", " + PresenceField.CONNECTED.getName().toLowerCase(Locale.US) + " , "
                                + PresenceField.LAST_UPDATED.getName().toLowerCase(Locale.US) + ", " + PresenceField.LAST_SEEN.getName().toLowerCase(Locale.US) + ", "
                                + PresenceField.CAPABILITIES.getName().toLowerCase(Locale.US) + ", " + PresenceField.ACTIVE.getName().toLowerCase(Locale.US)
                                + " FROM tmp_contacts_session_info;"); //copy data

                        db.execSQL("DROP TABLE tmp_contacts_session_info;");
                    } catch (SQLiteException e) {
                        // The same fallback as for contacts: keep the old session info table and
                        // report the error without rethrowing it.
                        ErrorReporter.report("SQLiteException normalizing contacts_session_info", Arrays.toString(e.getStackTrace()), LOG_TAG);
                        db.execSQL("DROP TABLE contacts_session_info;");
                        db.execSQL("ALTER TABLE tmp_contacts_session_info RENAME TO contacts_session_info;");
                    }

                    // This is reached only if no exception escapes. Otherwise endTransaction in
                    // the finally block rolls back every rename and copy in the block.
                    db.setTransactionSuccessful();
                    Log2.debug(LOG_TAG, "Database normalization finished");
                } finally {
                    db.endTransaction();
                }
                //delete contacts stored with a 'null' id
                db.delete("contacts", ContactColumns.CONTACT_ID + " = 'null'", null);
            }
            case 13:
                // An old version of 13 starts here. So does every earlier version from 7 on,
                // through the fall-through, which means convertDatabase runs on all of them.
                convertDatabase(db);
            case 14:
                // add stickers support and favourites
                db.execSQL("CREATE TABLE IF NOT EXISTS stickers_bundles ("
                        + "_id INTEGER PRIMARY KEY, uuid TEXT UNIQUE, "
                        + "version INTEGER, status INTEGER"
                        + ");"
                );
                // stickers_bundles is created inline with the same schema as
                // createStickersBundleTable. Both use IF NOT EXISTS, so tables that already exist
                // are left alone.
                createStickersTable(db);
                // These add the contact columns that createContactsTable already includes for new
                // databases, so upgraded and new contacts tables end up with the same columns.
                db.execSQL("ALTER TABLE contacts ADD COLUMN " + ContactColumns.FAVORITE + " BOOLEAN");
                db.execSQL("ALTER TABLE contacts ADD COLUMN registered_name TEXT");
                db.execSQL("ALTER TABLE contacts ADD COLUMN " + ContactColumns.USERNAME + " TEXT");
                db.execSQL("ALTER TABLE conversations ADD COLUMN is_favorite BOOLEAN");
                break;
            default:
                // The new Exception adds a stack trace to the log. It is not thrown.
                Log2.error(LOG_TAG, "Unknown old database version: " + oldVersion, new Exception());
                // drop all tables and start fresh
                dropAllTables(db);
                createTables(db);
                break;
        }
        try {
            // Runs after every path, including those that showed no dialog. Failures are only
            // logged.
            UpgradeDatabaseDialog.hideDialog();
        } catch (Throwable t) {
            Log2.error(LOG_TAG, "Problem hiding upgrade dialog", t);
        }
    }

    /**
     * Builds the current schema for a new database or after dropAllTables. It does not make
     * conversation_events, FTSmediamsg or FTSlocationmsg.
     */
    final void createTables(final SQLiteDatabase db) {
        createMessagesTable(db);
        createConversationsTable(db);
        createContactsTable(db);
        createContactsSessionInfoTable(db);
        createStickersBundleTable(db);
        createStickersTable(db);
    }

    private static void createContactsTable(SQLiteDatabase db) {
        // The full current contacts layout: the normalized columns from case 12 plus the
        // favourite, registered_name and username columns that case 14 adds.
        db.execSQL("CREATE TABLE IF NOT EXISTS contacts (rowid INTEGER PRIMARY KEY, "
                + ContactColumns.CONTACT_ID + " TEXT, shortid TEXT, " + ContactColumns.FACEBOOK_ID + " TEXT, " + ContactColumns.DISPLAY_NAME + " TEXT, " + ContactColumns.STATUS_MESSAGE + " TEXT, "
                + ContactColumns.PHONE_NUMBER + " TEXT, " + ContactColumns.PICTURE_URL + " TEXT, " + ContactColumns.TYPE + " TEXT, "
                + ContactColumns.AUTOADD_TIME + " INTEGER, "
                + ContactColumns.REQUEST + " BOOLEAN, "
                + ContactColumns.REJECTED + " BOOLEAN, "
                + ContactColumns.OUT_OF_SYNC + " BOOLEAN, "
                + ContactColumns.DELETED + " BOOLEAN, "
                + ContactColumns.BLOCKED + " BOOLEAN, "
                + ContactColumns.MUTED + " BOOLEAN, "
                + ContactColumns.ACC_DELETED + " BOOLEAN, "
                + ContactColumns.flagColumn + " BOOLEAN, "
                + ContactColumns.LAST_CONVERSATION + " TEXT,"
                + ContactColumns.INVITED + " BOOLEAN,"
                + ContactColumns.URL + " TEXT,"
                + ContactColumns.FAVORITE + " BOOLEAN, registered_name TEXT, " + ContactColumns.USERNAME + " TEXT"
                + ");");

        // Indexes lookups by short id and by contact id.
        db.execSQL("CREATE INDEX IF NOT EXISTS ContactsTableIndex1 ON contacts(shortid);");
        db.execSQL("CREATE INDEX IF NOT EXISTS ContactsTableIndex2 ON contacts(" + ContactColumns.CONTACT_ID + ");");
    }

    private static void createContactsSessionInfoTable(final SQLiteDatabase db) {
        // The column order differs from the INSERT in case 12. That copy names every column, so
        // the order does not affect it.
        db.execSQL("CREATE TABLE IF NOT EXISTS contacts_session_info (rowid INTEGER PRIMARY KEY, "
                + SessionInfoColumns.sessionContactIdColumn + " TEXT, shortid TEXT, "
                + SessionInfoColumns.integerColumnTwo + " INTEGER, " + SessionInfoColumns.integerColumnOne + " INTEGER, " + SessionInfoColumns.booleanColumnOne + " BOOLEAN, "
                + SessionInfoColumns.booleanColumnThree + " BOOLEAN, "
                + SessionInfoColumns.booleanColumnTwo + " BOOLEAN, " + SessionInfoColumns.integerColumnThree + " INTEGER "
                + ");");
    }

    final void dropAllTables(final SQLiteDatabase db) {
        // Every DROP uses IF EXISTS, so this works on a database from any version, whatever subset
        // of tables it has.
        dropLegacyTables(db);
        db.execSQL("DROP TABLE IF EXISTS messages");
        db.execSQL("DROP TABLE IF EXISTS FTSmediamsg");
        db.execSQL("DROP TABLE IF EXISTS FTSlocationmsg");
        db.execSQL("DROP TABLE IF EXISTS conversation_events");
        db.execSQL("DROP TABLE IF EXISTS contacts");
        db.execSQL("DROP TABLE IF EXISTS contacts_session_info");
        db.execSQL("DROP TABLE IF EXISTS conversations");
        db.execSQL("DROP TABLE IF EXISTS stickers");
        db.execSQL("DROP TABLE IF EXISTS stickers_bundles");
    }

    private static void dropLegacyTables(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS FTSmessages");
        db.execSQL("DROP TABLE IF EXISTS groupchats");
        db.execSQL("DROP TABLE IF EXISTS groupchats_participants");
    }

    private static void createMessagesTable(SQLiteDatabase db) {
        // msgsid is UNIQUE, so inserting a message whose id is already stored fails.
        db.execSQL("CREATE TABLE IF NOT EXISTS messages"
                + " (_id INTEGER PRIMARY KEY, msgsid TEXT UNIQUE, msg_type TEXT, senderid TEXT, recipientid TEXT"
                + ", content TEXT, timestamp INTEGER, status INTEGER"
                + ", conversationid TEXT, original_senderid TEXT"
                + ", msg_params TEXT"
                + ");"
        );
        // Indexes the message id, sender and recipient columns.
        db.execSQL("CREATE INDEX IF NOT EXISTS MessagesTableIndex1 ON messages(msgsid);");
        db.execSQL("CREATE INDEX IF NOT EXISTS MessagesTableIndex2 ON messages(senderid);");
        db.execSQL("CREATE INDEX IF NOT EXISTS MessagesTableIndex3 ON messages(recipientid);");
    }

    private static void createLocationTable(SQLiteDatabase db) {
        Log2.debug(LOG_TAG, "Creating table for location data");
        // Stores one location row per message id.
        db.execSQL("CREATE TABLE IF NOT EXISTS FTSlocationmsg" +
                " (location_msgsid TEXT PRIMARY KEY, latitude REAL, longitude REAL, location_fix_time INTEGER, " +
                "accuracy REAL, provider TEXT" +
                ");");
    }

    private static void createStickersTable(SQLiteDatabase db) {
        // The index on bundle_uuid supports finding the stickers of one bundle.
        db.execSQL("CREATE TABLE IF NOT EXISTS stickers ("
                + "_id INTEGER PRIMARY KEY, "
                + "uuid TEXT UNIQUE, "
                + "usage_count INTEGER, "
                + "bundle_uuid TEXT"
                + ");"
        );

        db.execSQL("CREATE INDEX IF NOT EXISTS StickersTableIndex1"
                + " ON stickers(bundle_uuid);");
    }

    private static void createStickersBundleTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS stickers_bundles ("
                + "_id INTEGER PRIMARY KEY, "
                + "uuid TEXT UNIQUE, "
                + "version INTEGER, status INTEGER"
                + ");"
        );
    }

    /**
     * Copies the six listed columns from FTSmessages into messages, leaving the other columns
     * null, and then drops the legacy tables. The transaction makes the copy and the drop commit
     * together or not at all.
     */
    private void migrateFtsMessages(final SQLiteDatabase db) {
        try {
            db.beginTransaction();
            createMessagesTable(db);
            final String copyColumns = "msgsid, senderid, recipientid, content, timestamp, status";
            //@formatter:off
            final String copyMessageSql = ""
                    + "INSERT INTO messages"
                    + " ( " + copyColumns + " ) "
                    + " SELECT " + copyColumns
                    + " FROM FTSmessages";
            //@formatter:on
            db.execSQL(copyMessageSql);
            // FTSmessages is dropped only after its rows are copied. Dropping it earlier would
            // lose the messages.
            dropLegacyTables(db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void createConversationEventsTable(final SQLiteDatabase db) {
        // When this runs after migrateFtsMessages the legacy tables are already gone, and IF
        // EXISTS turns these drops into no-ops.
        dropLegacyTables(db);

        db.execSQL("CREATE TABLE IF NOT EXISTS conversation_events (rowid INTEGER PRIMARY KEY, type TEXT"
                + ", title TEXT"
                + ", conversationid TEXT"
                + ", participantid TEXT"
                + ", original_senderid TEXT"
                + ", groupid TEXT"
                + ", timestamp INTEGER"
                + ", client_requested BOOLEAN "
                + ");");

        // These create the other tables that versions 1 to 3 lack. Tables that already exist are
        // kept as they are.
        createContactsTable(db);
        createContactsSessionInfoTable(db);
        createLocationTable(db);
        createStickersBundleTable(db);
        createStickersTable(db);
    }

    private void createConversationsTable(SQLiteDatabase db) {
        // The current conversations layout, including is_favorite.
        db.execSQL("CREATE TABLE IF NOT EXISTS conversations (_id INTEGER PRIMARY KEY, contact_id TEXT, is_group_chat BOOLEAN, "
                + "msgsid TEXT, msg_type TEXT, senderid TEXT, recipientid TEXT, "
                + "original_senderid TEXT, conversationid TEXT, content TEXT, "
                + "msg_params TEXT, "
                + "timestamp INTEGER, status INTEGER, unread_msg_count INTEGER, title TEXT, "
                + "is_topic_set BOOLEAN, is_muted BOOLEAN, participant_ids TEXT, "
                + "is_favorite BOOLEAN"
                + ");"
        );
        db.execSQL("CREATE INDEX IF NOT EXISTS ConversationsTableIndex1 ON conversations(contact_id);");
    }

    /**
     * Renames messages to temp_messages, creates a new messages table and copies over the columns
     * both share. It then runs ChatHistorySyncer on the database and drops the temporary and older
     * tables.
     */
    private void convertDatabase(SQLiteDatabase db) {
        Log2.logError(LOG_TAG, "Db convertion start");
        long start = System.currentTimeMillis();
        // The old column list must be read before the rename. Afterwards the name messages refers
        // to the new table.
        List<String> listColumns = getColumnNames(db, "messages");

        //rename temp
        db.execSQL("ALTER TABLE messages RENAME TO temp_messages");

        //create new tables
        db.execSQL("CREATE INDEX IF NOT EXISTS ContactsTableIndex1 ON contacts(shortid);");
        // Indexes contacts, so that table must already exist when this runs.
        db.execSQL("CREATE INDEX IF NOT EXISTS ContactsTableIndex2 ON contacts(" + ContactColumns.CONTACT_ID + ");");
        // Creates a new table because the old messages table was renamed away above.
        createMessagesTable(db);
        // This layout has no is_favorite column. Each caller adds it with ALTER TABLE afterwards.
        db.execSQL("CREATE TABLE IF NOT EXISTS conversations (_id INTEGER PRIMARY KEY, contact_id TEXT, is_group_chat BOOLEAN, "
                + "msgsid TEXT, msg_type TEXT, senderid TEXT, recipientid TEXT, "
                + "original_senderid TEXT, conversationid TEXT, content TEXT, "
                + "msg_params TEXT, "
                + "timestamp INTEGER, status INTEGER, unread_msg_count INTEGER, title TEXT, "
                + "is_topic_set BOOLEAN, is_muted BOOLEAN, participant_ids TEXT"
                + ");");

        db.execSQL("CREATE INDEX IF NOT EXISTS ConversationsTableIndex1 ON conversations(contact_id);");


        // Reads the column names of the newly created table.
        List<String> listColumnsNew = getColumnNames(db, "messages");
        // Keeps only the columns present in both tables, in the old order. For example, old
        // (msgsid, content, foo) and new (msgsid, content, msg_params) leave msgsid and content.
        listColumns.retainAll(listColumnsNew);
        String columns = StringUtils.join(",", listColumns.toArray());

        // This expands to, for example, INSERT INTO messages (msgsid,content) SELECT
        // msgsid,content from temp_messages.
        db.execSQL(String.format("INSERT INTO %s (%s) SELECT %s from temp_%s", "messages", columns, columns, "messages"));
        // Milliseconds divided by 1000 give seconds, for example 2500 ms gives 2.5.
        float end = (System.currentTimeMillis() - start) / 1000.0F;
        Log2.logError(LOG_TAG, "Creating new tables complete in " + end + "sec.");

        Log2.logError(LOG_TAG, "Upgrading conversations and messages tables...");
        long startUpgradeTables = System.currentTimeMillis();
        // The syncer works on the same database, after the new tables are filled and before the
        // old ones are dropped.
        ChatHistorySyncer upgrader = new ChatHistorySyncer(db);
        upgrader.syncAll();
        float endUpgradeTables = (System.currentTimeMillis() - startUpgradeTables) / 1000.0F;
        Log2.logError(LOG_TAG, "Upgrading conversations and messages tables complete in " + endUpgradeTables + "sec.");

        //remove temp tables
        db.execSQL("DROP TABLE temp_messages");
        // These use DROP TABLE without IF EXISTS, so each table must exist or SQLite throws.
        // Callers create them before this runs.
        db.execSQL("DROP TABLE FTSmediamsg");
        db.execSQL("DROP TABLE FTSlocationmsg");
        db.execSQL("DROP TABLE conversation_events");

        float conversion = (System.currentTimeMillis() - start) / 1000.0F;
        Log2.logError(LOG_TAG, "Db convertion complete in " + conversion + "sec.");
    }

    /**
     * Returns the column names of a table, or null if the query fails or gives no cursor.
     */
    private static List<String> getColumnNames(final SQLiteDatabase db, String table) {
        Cursor cursor = null;
        List<String> listTableColumns = null;
        try {
            // Only the result's column metadata is needed, so LIMIT 1 avoids reading rows.
            String sql = "SELECT * FROM " + table + " LIMIT 1";
            cursor = db.rawQuery(sql, null);
            if (cursor != null) {
                // Wrapped in an ArrayList because the list from Arrays.asList is fixed-size, and
                // convertDatabase calls retainAll on it.
                listTableColumns = new ArrayList<String>(Arrays.asList(cursor.getColumnNames()));
            }
        } catch (Exception e) {
            Log2.error(table, e.getMessage(), e);
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return listTableColumns;
    }

}
