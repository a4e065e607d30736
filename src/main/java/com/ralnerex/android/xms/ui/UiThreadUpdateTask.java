/*
 * Can run on any thread; it posts a ChatUpdateRunnable so the subtitle update for the stored
 * contact happens on the UI thread.
 */
package com.ralnerex.android.xms.ui;

import com.ralnerex.sdk.model.Contact;

final class UiThreadUpdateTask implements Runnable {
    final ChatActivity activity;
    final Contact message;

    UiThreadUpdateTask(ChatActivity chatActivity, Contact message) {
        this.activity = chatActivity;
        this.message = message;
    }

    @Override
    public final void run() {
        this.activity.runOnUiThread(new ChatUpdateRunnable(this));
    }
}
