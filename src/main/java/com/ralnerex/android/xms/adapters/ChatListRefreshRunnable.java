/*
 * Wraps a notifyDataSetChanged call on the chat list adapter in a Runnable so it can be posted or
 * scheduled.
 */
package com.ralnerex.android.xms.adapters;

final class ChatListRefreshRunnable implements Runnable {
    final ChatListAdapter adapter;

    ChatListRefreshRunnable(ChatListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void run() {
        this.adapter.notifyDataSetChanged();
    }
}
