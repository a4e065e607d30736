package com.ralnerex.android.commons.loader;

import android.database.Cursor;

/**
 * LoadCursorTask is executed by the loader's executor in order to fetch the item at a cursor position.
 */
final class LoadCursorTask implements Runnable {
    final AbstractCursorLoader owner;
    final Cursor cursor;
    final int position;

    LoadCursorTask(final AbstractCursorLoader owner, final Cursor cursor, final int position) {
        this.owner = owner;
        this.cursor = cursor;
        this.position = position;
    }

    /**
     * Fetches the item and notifies the adapter if an item was returned.
     */
    @Override
    public final void run() {
        // fetchItem also returns already cached items, so a cached position still triggers a
        // notification.
        if(this.owner.fetchItem(this.cursor, this.position) != null) {
            this.owner.notifyDataChanged();
        }
    }
}
