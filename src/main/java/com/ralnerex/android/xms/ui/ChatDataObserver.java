/*
 * Watches a data set and, on each change, updates the chat activity's menu items for the current
 * contact on the UI thread.
 */
package com.ralnerex.android.xms.ui;

import android.database.DataSetObserver;

import com.ralnerex.sdk.model.Contact;

final class ChatDataObserver extends DataSetObserver {
    final ChatActivity activity;

    ChatDataObserver(ChatActivity chatActivity) {
        this.activity = chatActivity;
    }

    @Override
    public final void onChanged() {
        super.onChanged();

        Contact message = activity.getContact();
        boolean menuUpdated = ChatActivity.canSendMessages(message);

        // A null contact or an SMS contact leaves the menu untouched, though canSendMessages has
        // already been evaluated.
        if (message != null && !message.isSms()) {
            activity.runOnUiThread(new ChatObserverUpdateTask(this, message, menuUpdated));
        }
    }
}
