/*
 * Adds or updates one chat message on the adapter: if the item cache has no entry with the
 * message's id, the message is queued in pendingMessages instead, and then the adapter refreshes.
 */
package com.ralnerex.android.xms.adapters;

import com.ralnerex.sdk.model.ChatMessage;

final class AddEntryRunnable implements Runnable {
    final ChatAdapter adapter;
    final ChatMessage entry;

    AddEntryRunnable(ChatAdapter adapter, ChatMessage entry) {
        this.adapter = adapter;
        this.entry = entry;
    }

    @Override
    public final void run() {
        if (!this.adapter.itemCache.replaceExisting(this.entry)) {
            this.adapter.pendingMessages.put(this.entry);
        }

        this.adapter.onRefresh();
    }
}
