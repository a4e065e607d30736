/*
 * Holds a context, a string resource id and a duration, and shows the matching toast when run; run
 * needs a thread with a Looper.
 */
package com.ralnerex.android.commons;

import android.content.Context;
import android.widget.Toast;

final class ToastResourceRunnable implements Runnable {
    final Context context;
    final int id;
    final int duration;

    ToastResourceRunnable(Context context, int id, int duration) {
        this.context = context;
        this.id = id;
        this.duration = duration;
    }

    public void run() {
        Toast.makeText(context, id, duration).show();
    }
}
