package com.ralnerex.android.commons.loader;

/**
 * Notifies the adapter that the data has changed.
 */
final class NotifyAdapterTask implements Runnable {
    final AbstractCursorLoader owner;

    NotifyAdapterTask(final AbstractCursorLoader owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Invoked on the UI thread through runOnUiThread in notifyDataChanged.
        this.owner.getAdapter().notifyDataSetChanged();
    }
}
