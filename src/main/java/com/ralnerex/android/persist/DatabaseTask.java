package com.ralnerex.android.persist;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * A unit of work that is run against the database within a transaction.
 */
public abstract class DatabaseTask<Parameters, Result> {
    /** Tag used for logging. */
    private static final String TAG = DatabaseTask.class.getSimpleName();
    /** The transaction should be aborted. */
    private boolean aborted;
    /** The result of the transaction. */
    private Result result;

    /**
     * Abort the transaction.
     */
    protected final void abort() {
        // Only sets a flag. perform keeps running, and execute then leaves the transaction
        // unmarked so it rolls back.
        this.aborted = true;
    }

    /**
     * Execute a database transaction atomically.
     *
     * @param db         The database to use for the transaction.
     * @param parameters The parameters for the transaction.
     * @return <code>true</code> if the transaction is successfully completed, or <code>false</code> otherwise.
     */
    public final boolean execute(final SQLiteDatabase db, final Parameters... parameters) {
        this.aborted = false;
        try {
            db.beginTransaction();
            this.result  = performTransaction(db, parameters);
            if (!aborted) {
                // Without this call, endTransaction rolls back every change made in perform.
                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
            Log.e(TAG, "Transaction failed", e);
            // When perform throws, its changes roll back and the stored result keeps its previous
            // value.
            return false;
        } finally {
            db.endTransaction();
        }
        // Returns false when aborted, even though perform completed and its result was stored.
        return !aborted;
    }

    /**
     * Perform the transaction.
     *
     * @param db         The database to use for the transaction.
     * @param parameters The parameters for the transaction.
     * @return The result of the transaction.
     */
    protected abstract Result performTransaction(final SQLiteDatabase db, final Parameters... parameters);

    /**
     * Null until execute has run perform to completion at least once.
     */
    public final Result getResult() {
        return result;
    }
}
