/*
 * Base for SDK cursors backed by an Android database cursor. Movement and position calls pass
 * straight through to the wrapped cursor, while the count is fixed at construction, taken either
 * from the cursor or from a caller-supplied total that need not match the rows present. Subclasses
 * read column values at the current position through getCursor.
 */
package com.ralnerex.android.persist;

import com.ralnerex.sdk.model.persist.Cursor;

public abstract class AbstractAndroidCursor implements Cursor {
    
    private final android.database.Cursor cursor;
    private final int total;
    
    public AbstractAndroidCursor(android.database.Cursor cursor) {
        this(cursor, cursor.getCount());
    }

    public AbstractAndroidCursor(android.database.Cursor cursor, int total) {
        this.cursor = cursor;
        this.total = total;
    }
    
    @Override
    public int getCount() {
        return total;
    }

    @Override
    public int getPosition() {
        return cursor.getPosition();
    }

    @Override
    public boolean moveToNext() {
        return cursor.moveToNext();
    }

    @Override
    public boolean moveToPrevious() {
        return cursor.moveToPrevious();
    }

    @Override
    public boolean moveToFirst() {
        return cursor.moveToFirst();
    }
    
    @Override
    public boolean moveToPosition(int position) {
        // Skips the move when already at the requested position and reports success without
        // touching the wrapped cursor.
        return cursor.getPosition() == position ? true : cursor.moveToPosition(position);
    }

    protected android.database.Cursor getCursor() {
        return cursor;
    }
    
    @Override
    public void close() {
        cursor.close();
    }

}
