/*
 * Redraws the chat activity's message list whenever it is told the screen has turned on.
 */
package com.ralnerex.android.xms.ui;

import com.ralnerex.android.xms.helpers.ScreenStateListener;

final class AdapterRefreshListener implements ScreenStateListener {
    final ChatActivity activity;

    AdapterRefreshListener(ChatActivity chatActivity) {
        this.activity = chatActivity;
    }

    @Override
    public final void onScreenStateChanged(boolean isScreenOn) {
        // Screen-off events and an adapter that does not exist yet are ignored.
        if (isScreenOn && this.activity.messageAdapter != null) {
            this.activity.messageAdapter.notifyDataSetChanged();
        }
    }
}
