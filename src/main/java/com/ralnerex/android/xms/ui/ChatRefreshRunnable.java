/*
 * Turns the typing indicator on for the open chat's contact when run.
 */
package com.ralnerex.android.xms.ui;

final class ChatRefreshRunnable implements Runnable {
    final ChatActivity activity;

    ChatRefreshRunnable(ChatActivity chatactivity)
    {
        activity = chatactivity;
    }

    @Override
    public final void run()
    {
        activity.setTypingIndicator(activity.contactId, true);
    }
}
