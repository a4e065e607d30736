/*
 * Confirms reads as one batch for the chat's contact id through the client's credential control;
 * ChatLoadTask submits it only after the id check.
 */
package com.ralnerex.android.xms.ui;

import com.ralnerex.android.xms.XmsControl;

final class ConfirmReadRunnable implements Runnable {
    final ChatLoadTask task;

    ConfirmReadRunnable(ChatLoadTask chatLoadTask) {
        this.task = chatLoadTask;
    }

    @Override
    public final void run() {
        XmsControl.getInstance().getClient().getCredentialControl().confirmBatchRead2(task.chatActivity.contactId);
    }
}
