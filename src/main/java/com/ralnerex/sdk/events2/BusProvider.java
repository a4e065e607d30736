/*
 * Holds a shared QuietBus and posts to it on the main thread.
 */
package com.ralnerex.sdk.events2;

import android.os.Handler;
import android.os.Looper;

public final class BusProvider {

    static volatile com.squareup.a.b bus = new QuietBus();
    private static final Handler mainHandler = new MainThreadHandler(Looper.getMainLooper());

    private BusProvider() { }

    public static com.squareup.a.b getBus() {
        return bus;
    }

    public static void post(Object event) {
        // On the main looper c runs at once; otherwise the event rides a message to
        // MainThreadHandler, which makes the same call there.
        if (Looper.getMainLooper().equals(Looper.myLooper())) {
            bus.c(event);
        } else {
            mainHandler.obtainMessage(1, event).sendToTarget();
        }
    }

}
