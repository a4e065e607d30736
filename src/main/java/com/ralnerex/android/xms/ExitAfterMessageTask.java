/*
 * Shows a toast, finishes the activity, and then KillProcessTask ends the process after 3000 ms,
 * which is three seconds because postDelayed takes milliseconds.
 */
package com.ralnerex.android.xms;

import android.app.Activity;
import android.os.Handler;

import com.ralnerex.android.commons.AndroidUtils;

final class ExitAfterMessageTask implements Runnable {

    final Activity activity;
    final String message;

    ExitAfterMessageTask(Activity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public final void run() {
        AndroidUtils.showToast(activity, message);
        activity.finish();
        // A no-argument Handler binds to the calling thread's Looper, so run must execute on a
        // Looper thread such as the main thread.
        new Handler().postDelayed(new KillProcessTask(this), 3000L);
    }

}
