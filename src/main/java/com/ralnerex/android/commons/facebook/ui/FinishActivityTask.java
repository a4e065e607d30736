/*
 * Runs on the UI thread after SessionOpenedTask and finishes the activity with success, unless the
 * activity is already finishing.
 */
package com.ralnerex.android.commons.facebook.ui;

final class FinishActivityTask implements Runnable {

    final SessionOpenedTask task;

    FinishActivityTask(SessionOpenedTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        if (!task.activity.isFinishing()) {
            task.activity.finishWithSuccess();
        }
    }
}
