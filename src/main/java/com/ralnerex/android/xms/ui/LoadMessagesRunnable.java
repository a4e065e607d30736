/*
 * A Runnable that resends one chat message through the client's credential control, passing the
 * current XmsControl state.
 */
package com.ralnerex.android.xms.ui;

import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.android.xms.helpers.ChatItemFactory;
import com.ralnerex.sdk.model.ChatMessage;

/**
 * Sends startMessage again; its media, if any, comes through a ChatItemFactory for this activity.
 */
final class LoadMessagesRunnable implements Runnable {
    final ChatActivity chatActivity;
    final ChatMessage startMessage;

    LoadMessagesRunnable(ChatActivity chatActivity, ChatMessage m) {
        this.chatActivity = chatActivity;
        this.startMessage = m;
    }

    @Override
    public final void run() {
        // initialize gets the application context rather than the activity, while the state
        // argument is read through getInstance().
        final XmsControl control = XmsControl.initialize(chatActivity.getApplicationContext());
        control.getClient().getCredentialControl().resendMessage(startMessage, new ChatItemFactory(chatActivity), XmsControl.getInstance().getState());
    }
}
