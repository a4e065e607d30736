/*
 * Second stage of UiThreadUpdateTask: runs on the UI thread and updates the activity subtitle from
 * that task's contact.
 */
package com.ralnerex.android.xms.ui;

final class ChatUpdateRunnable implements Runnable {
    final UiThreadUpdateTask task;

    ChatUpdateRunnable(UiThreadUpdateTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        this.task.activity.updateSubtitle(this.task.message);
    }
}
