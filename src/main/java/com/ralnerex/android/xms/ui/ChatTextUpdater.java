/*
 * Turns the title string into smiley spans through SmileyManager and shows them in the activity's
 * titleView, so it has to run on the UI thread.
 */
package com.ralnerex.android.xms.ui;

import com.ralnerex.android.xms.smiley.SmileyManager;

final class ChatTextUpdater implements Runnable {
    final ChatActivity chatActivity;
    final String title;

    ChatTextUpdater(ChatActivity chatActivity, String nameCanon) {
        this.chatActivity = chatActivity;
        this.title = nameCanon;
    }

    @Override
    public final void run() {
        final CharSequence text = SmileyManager.getInstance(chatActivity).toSmileySpans(title);
        chatActivity.titleView.setText(text);
    }
}
