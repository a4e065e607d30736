/*
 * Runnable that calls notifyDataSetChanged; ChatAdapter.onRefresh posts it to the UI thread.
 */
package com.ralnerex.android.xms.adapters;

final class NotifyDataSetChangedTask implements Runnable {
    final ChatAdapter adapter;

    NotifyDataSetChangedTask(final ChatAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void run() {
        adapter.notifyDataSetChanged();
    }
}
