/*
 * Shows a long toast with the given string resource on the chat adapter's activity, then calls
 * notifyDataSetChanged on that adapter.
 */
package com.ralnerex.android.xms.adapters;

import android.widget.Toast;

final class ShowToastRunnable implements Runnable {
    final ChatAdapter adapter;
    final int messageResId;

    ShowToastRunnable(ChatAdapter adapter, int messageResId) {
        this.adapter = adapter;
        this.messageResId = messageResId;
    }

    @Override
    public final void run() {
        Toast.makeText(this.adapter.activity, this.messageResId, Toast.LENGTH_LONG).show();

        this.adapter.notifyDataSetChanged();
    }
}
