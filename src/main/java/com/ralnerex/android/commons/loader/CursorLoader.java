package com.ralnerex.android.commons.loader;

import android.content.Context;
import android.database.Cursor;

/**
 * Loader that queries the cursor using {@link AbstractCursorLoader#queryCursor()} and registers a content observer on it.
 */
final class CursorLoader extends android.support.v4.content.CursorLoader {

    final AbstractCursorLoader owner;

    // this loader's content observer.

    private final ForceLoadContentObserver observer = new ForceLoadContentObserver();

    CursorLoader(final AbstractCursorLoader owner, final Context context) {
        super(context);
        this.owner = owner;
    }

    @Override
    public final Cursor onLoadInBackground() {
        return loadInBackground();
    }

    @Override
    public final Cursor loadInBackground() {
        // A null cursor is returned as is, with no observer registered.
        final Cursor cursor = this.owner.queryCursor();
        if(cursor != null) {
            // preload data
            cursor.getCount();
            // register content observer
            cursor.setNotificationUri(this.owner.getActivity().getContentResolver(), this.owner.getNotificationUri());
            cursor.registerContentObserver(this.observer);
        }
        return cursor;
    }
}
