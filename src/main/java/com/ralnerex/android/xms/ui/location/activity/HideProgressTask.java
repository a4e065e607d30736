/*
 * Hides SendLocationMapActivity's progress view; that activity queues this task with runOnUiThread
 * just before the status view is shown.
 */
package com.ralnerex.android.xms.ui.location.activity;

import android.view.View;

final class HideProgressTask implements Runnable {

    final SendLocationMapActivity activity;

    HideProgressTask(SendLocationMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.progressView.setVisibility(View.GONE);
    }
}
