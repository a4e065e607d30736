package com.ralnerex.android.persist;

import android.database.Cursor;
import android.database.CursorWrapper;

/**
 * A cursor wrapper that presents the rows of the wrapped cursor in reverse order.
 */
public final class ReversedCursor extends CursorWrapper {
    public ReversedCursor(final Cursor cursor) {
        super(cursor);
    }

    @Override
    public final boolean moveToFirst() {
        return super.moveToLast();
    }

    @Override
    public final boolean moveToLast() {
        return super.moveToFirst();
    }

    @Override
    public final boolean moveToPosition(final int position) {
        int count = getCount();
        // Position p maps to count-1-p, so with 5 rows position 0 is row 4. An empty cursor
        // rejects every position.
        return count > 0 && super.moveToPosition(count - 1 - position);
    }

    @Override
    public final boolean moveToNext() {
        return super.moveToPrevious();
    }

    @Override
    public final boolean moveToPrevious() {
        return super.moveToNext();
    }

    @Override
    public final boolean move(final int offset) {
        // The offset is negated, so moving forward by 2 moves the wrapped cursor back by 2.
        return super.move(-offset);
    }

    @Override
    public final int getPosition() {
        int pos = super.getPosition();
        // The wrapped before-first position reports the count. Wrapped row 4 of 5 reports 0, and the
        // wrapped after-last position reports -1.
        return getCount() - 1 - pos;
    }

    @Override
    public final boolean isBeforeFirst() {
        return super.isAfterLast();
    }

    @Override
    public final boolean isAfterLast() {
        return super.isBeforeFirst();
    }

    @Override
    public final boolean isFirst() {
        return super.isLast();
    }

    @Override
    public final boolean isLast() {
        return super.isFirst();
    }
}
