package com.ralnerex.android.xms.ui;

import com.ralnerex.android.xms.XmsControl;

/**
 * Resets the contact's typing state once more than five seconds
 * have passed since the last typing time.
 */
final class StaleChatRefreshTask implements Runnable {
    final ChatActivity activity;

    StaleChatRefreshTask(ChatActivity chatActivity) {
        this.activity = chatActivity;
    }

    @Override
    public final void run() {
        // Typing is cleared only after more than 5000 ms since lastTypingTime; a more recent
        // keystroke leaves the state and the task alone.
        if (System.currentTimeMillis() - activity.lastTypingTime > 5000L) {
            XmsControl.getInstance().getClient().getCredentialControl().setDisappearingMode(activity.contactId, false);
            activity.cancelTypingTask();
        }
    }
}
