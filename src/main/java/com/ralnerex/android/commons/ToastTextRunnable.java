/*
 * Same as ToastResourceRunnable but with literal text; AndroidUtils either posts it to the main
 * thread or runs it at once.
 */
package com.ralnerex.android.commons;

import android.content.Context;
import android.widget.Toast;

final class ToastTextRunnable implements Runnable {
    final Context context;
    final String text;
    final int duration;

    ToastTextRunnable(Context context, String text, int duration) {
        this.context = context;
        this.text = text;
        this.duration = duration;
    }

    public void run() {
        Toast.makeText(context, text, duration).show();
    }
}
