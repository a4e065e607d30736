/*
 * Runnable posted by the chat data observer; it passes the captured contact and send flag to the
 * activity's menu update.
 */
package com.ralnerex.android.xms.ui;

import com.ralnerex.sdk.model.Contact;

final class ChatObserverUpdateTask implements Runnable {
    final ChatDataObserver parent;
    final Contact message;
    /**
     * Result of canSendMessages, computed before this task was posted.
     */
    final boolean updated;

    ChatObserverUpdateTask(ChatDataObserver chatDataObserver, Contact message, boolean updated) {
        this.parent = chatDataObserver;
        this.message = message;
        this.updated = updated;
    }

    @Override
    public final void run() {
        this.parent.activity.updateMenuItems(this.message, this.updated);
    }
}
