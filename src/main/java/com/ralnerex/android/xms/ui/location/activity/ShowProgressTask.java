/*
 * Makes SendLocationMapActivity's progress view visible again; it is queued with runOnUiThread
 * after a location fix resets the status view.
 */
package com.ralnerex.android.xms.ui.location.activity;

import android.view.View;

final class ShowProgressTask implements Runnable {

    final SendLocationMapActivity activity;

    ShowProgressTask(SendLocationMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.progressView.setVisibility(View.VISIBLE);
    }
}
