package com.ralnerex.android.persist;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralnerex.sdk.Client;
import com.ralnerex.sdk.ConfigInfo;
import com.ralnerex.util.Log2;
import com.ralnerex.util.RingBuffer;

/**
 * Manages the database
 */
public class DatabaseManager {
    static final String TAG = DatabaseManager.class.getSimpleName();
    /** The name of the database. */
    static final String DATABASE_NAME = "ralnerex_" + ConfigInfo.hasError("ralnerex.environment.name") + ".db";
    /** The singleton instance. */
    private static DatabaseManager instance;

    final Client client;

    public final Client getClient() {
        return client;
    }

    private final ContactIdShortener queries;

    public final synchronized ContactIdShortener getQueries() {
        return queries;
    }

    /**
     * Opens the local database.
     */
    private final PersistDatabaseHelper sqliteHelper;

    /**
     * The left outer join keeps contacts that have no session row; their session columns read as
     * NULL.
     */
    public static final String CONTACTS_JOIN =
            "contacts LEFT OUTER JOIN contacts_session_info ON " +
            "contacts." + ContactColumns.CONTACT_ID + " = contacts_session_info." + SessionInfoColumns.sessionContactIdColumn;
    /**
     * Session columns are listed one by one, so only these are read back. This also avoids
     * repeating the contact id and shortid columns that contacts_session_info holds as well.
     */
    public static final String CONTACTS_COLUMNS =
            "contacts.*, " +
            "contacts_session_info." + SessionInfoColumns.booleanColumnThree + ", " +
            "contacts_session_info." + SessionInfoColumns.integerColumnThree + ", " +
            "contacts_session_info." + SessionInfoColumns.booleanColumnTwo + ", " +
            "contacts_session_info." + SessionInfoColumns.integerColumnTwo + ", " +
            "contacts_session_info." + SessionInfoColumns.integerColumnOne + ", " +
            "contacts_session_info." + SessionInfoColumns.booleanColumnOne;

    /**
     * Create the SQLite database.
     */
    private DatabaseManager(final Client client) {
        this.client = client;
        final Context context = client.getContext();
        this.sqliteHelper = new PersistDatabaseHelper(context);
        this.queries = new ContactIdShortener(this, client);
    }

    /**
     * Return the existing database manager.
     */
    public static synchronized DatabaseManager getInstance() {
        // Throws until create has run once.
        if (instance == null) {
            throw new IllegalStateException("Please call getInstance(context, client) first");
        }
        return instance;
    }
    public static synchronized DatabaseManager create(final Client client) {
        // The first client wins. Later calls return the existing instance and ignore their
        // argument.
        if (instance == null) {
            instance = new DatabaseManager(client);
        }
        return instance;
    }

    /**
     * Insert a row into the database. NO LOCK is acquired by this method!
     *
     * @param tableName     The table to operate on.
     * @param option        This parameter is not used.
     * @param contentValues The values of the insertion.
     * @return The row ID of the new row, or -1 if an error occurred.
     */
    public final long insert(final String tableName, final String option, final ContentValues contentValues) {
        // option is ignored and null is passed as the null-column hack, so inserting empty
        // ContentValues returns -1.
        final SQLiteDatabase db = sqliteHelper.getWritableDatabase();
        return db.insert(tableName, null, contentValues);
    }

    /**
     * Delete several rows of the database.
     *
     * @param table     The table to operate on.
     * @param selection The selection arguments.
     * @param args      The comparison arguments to go with the selection.
     */
    public final int delete(final String table, final String selection, final String[] args) {
        final SQLiteDatabase db = sqliteHelper.getWritableDatabase();
        // Returns the number of rows deleted. A null selection deletes every row.
        return db.delete(table, selection, args);
    }

    /**
     * Update several rows of the database with new values.
     *
     * @param values    The new values for specified columns.
     * @param selection The selection arguments.
     * @param args      This parameter is not used.
     * @param table     The table to operate on.
     */
    public final int update(final String table, final ContentValues values, final String selection, final String[] args) {
        final SQLiteDatabase db = sqliteHelper.getWritableDatabase();
        // No arguments are bound, so the selection must carry its values inline and escaped, as
        // ContactSaveTask does.
        return db.update(table, values, selection, null);
    }

    /**
     * Count the number of rows that match a given selection.
     *
     * @param table     The table to operate on.
     * @param selection The selection to match.
     */
    public final long count(final String table, final String selection) {
        // table and selection are concatenated as given, so the selection must be complete SQL
        // with its values inline.
        final String sql = "SELECT COUNT(*) FROM " + table + " WHERE " + selection;
        final Cursor cursor = rawQuery(sql, (String[])null);
        try {
            if (cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
            return 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Run a query on the SQLite database.
     *
     * @param table         The table name to run the query on.
     * @param columns       The columns to fetch.
     * @param selection     The selection string.
     * @param selectionArgs The selection arguments.
     * @param groupBy       This parameter is not used.
     * @param having        This parameter is not used.
     * @param orderBy       The ordering of the rows.
     * @return The cursor to the rows.
     */
    public final Cursor query(final String table,
                              final String[] columns,
                              final String selection,
                              final String[] selectionArgs,
                              final String groupBy,
                              final String having,
                              final String orderBy) {
        final SQLiteDatabase db = sqliteHelper.getReadableDatabase();
        // groupBy and having are dropped; null is passed for both.
        return db.query(table, columns, selection, selectionArgs, null, null, orderBy);
    }

    /**
     * Run a raw SQL query on the SQLite database.
     */
    public final Cursor rawQuery(final String sql, final String[] selectionArgs) {
        final SQLiteDatabase db = sqliteHelper.getReadableDatabase();
        // The caller owns the returned cursor and must close it.
        return db.rawQuery(sql, selectionArgs);
    }

    /**
     * Execute a SQL statement on the SQLite database.
     *
     * @param sql       The SQL statement to be executed.
     */
    public final void execSql(final String sql) {
        final SQLiteDatabase db = sqliteHelper.getWritableDatabase();
        db.execSQL(sql);
    }

    /**
     * Run a SQL transaction with the given parameters.
     *
     * @param parameters The parameters to run the transaction with.
     * @param task       The transaction to use.
     */
    public final <Parameters, Result> boolean runTransaction(final DatabaseTask<Parameters, Result> task, final Parameters... parameters) {
        final SQLiteDatabase db = sqliteHelper.getWritableDatabase();
        // Runs the task in its own transaction. Returns false if perform throws or the task
        // aborted.
        return task.execute(db, parameters);
    }

    /**
     * Perform the task directly on the writable database, without a transaction, and return its result.
     *
     * @param parameters The parameters to run the task with.
     * @param task       The task to use.
     */
    public final <Parameters, Result> Result runTransactionForResult(final DatabaseTask<Parameters, Result> task, final Parameters... parameters) {
        final SQLiteDatabase db = sqliteHelper.getWritableDatabase();
        // No transaction is opened: each statement commits on its own, abort() has no effect, and
        // getResult is not set.
        return task.performTransaction(db, parameters);
    }

    /**
     * Run all runnables queued in the batch within a single transaction.
     */
    public final void runBatch(final RingBuffer batch) {
        // SQLiteOpenHelper hands out the same database object, so writes the runnables make
        // through this manager join the batch transaction.
        final SQLiteDatabase db = sqliteHelper.getWritableDatabase();
        Log2.debug(TAG, "BATCH of " + batch.size());
        final long t1 = System.currentTimeMillis();
        db.beginTransaction();
        try {
            // Entries are removed as they run. If one throws, the whole batch rolls back and the
            // entries not yet run stay in the buffer.
            while (!batch.isEmpty()) {
                ((Runnable) batch.removeFirst()).run();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        Log2.debug(TAG, "BATCH time taken: " + (System.currentTimeMillis() - t1));
    }

    /**
     * Drops and recreates every table, discarding all stored data.
     */
    public final void resetDatabase() {
        final SQLiteDatabase db = sqliteHelper.getWritableDatabase();
        sqliteHelper.dropAllTables(db);
        sqliteHelper.createTables(db);
    }

    public static String getDatabaseName() {
        return DATABASE_NAME;
    }

    public static int getVersion() {
        return 15;
    }

    /**
     * Reads the field from the first matching row, or returns null if no row matches. Only Integer
     * and String are supported, and an unsupported type throws only when a row matches.
     */
    protected final <T> T queryField(final String table, final String selectionField, final String selectionArg, final String targetField, final Class<? extends T> type) {
        Cursor cursor = null;
        try {
            // selectionArg is bound as an argument, but selectionField is concatenated and must be
            // a plain column name.
            cursor = query(table, new String[] {targetField}, selectionField + "= ?", new String[] {selectionArg}, null, null, null);
            if (cursor.moveToFirst()) {
                final int index = cursor.getColumnIndex(targetField);
                if (Integer.class.equals(type)) {
                    return (T)(Integer)cursor.getInt(index);
                } else if (String.class.equals(type)) {
                    return (T)cursor.getString(index);
                } else {
                    throw new IllegalArgumentException("Unhandled field type: " + type);
                }
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
