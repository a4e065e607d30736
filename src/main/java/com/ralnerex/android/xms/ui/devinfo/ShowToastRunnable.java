/*
 * Shows a short toast with a fixed message on the activity. CopyDatabaseRunnable posts it through
 * runOnUiThread so that the toast is created on the UI thread.
 */
package com.ralnerex.android.xms.ui.devinfo;

import android.widget.Toast;

final class ShowToastRunnable implements Runnable {
    final DevInfoActivity activity;

    final String message;

    ShowToastRunnable(DevInfoActivity devInfoActivity, String message) {
        this.activity = devInfoActivity;
        this.message = message;
    }

    @Override
    public final void run() {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

}
