/*
 * Selects the last chat row, then clears scrollToBottom so each request scrolls only once;
 * swapCursor posts it on the UI thread.
 */
package com.ralnerex.android.xms.adapters;

final class ScrollToBottomTask implements Runnable {
    final ChatAdapter adapter;

    ScrollToBottomTask(final ChatAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void run() {
        adapter.activity.getListView().setSelection(adapter.getCount() - 1);
        adapter.setScrollToBottom(false);
    }
}
