/*
 * Base IntentService that keeps the CPU awake from the moment work is requested until its handler
 * finishes. startInService acquires a partial wake lock keyed by the service class name, then
 * starts the service; onHandleIntent runs handleIntent and then releases one hold on that same
 * lock. The locks sit in a static map shared by all subclasses.
 */
package com.ralnerex.android.commons;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.ralnerex.util.Log2;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class RalneRexIntentService extends IntentService {
    private static final String TAG = RalneRexIntentService.class.getSimpleName();

    /**
     * One lock per service class name, created lazily and kept for the life of the process.
     */
    private static Map<String, PowerManager.WakeLock> wakeLocks = Collections.synchronizedMap(new HashMap<String, PowerManager.WakeLock>());

    public RalneRexIntentService(String name) {
        super(name);
    }

    protected abstract void handleIntent(Context context, Intent intent);

    private static synchronized PowerManager.WakeLock getWakeLock(Context context, String name) {
        PowerManager.WakeLock wakeLock = wakeLocks.get(name);

        if (wakeLock == null) {
            PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, name);
            // Reference counting lets several queued intents each hold the lock; each release
            // drops one hold.
            wakeLock.setReferenceCounted(true);
            Log2.debug(TAG, "WakeLock created for name: " + name);
            wakeLocks.put(name, wakeLock);
        }

        return wakeLock;
    }

    public static void startInService(Class<? extends RalneRexIntentService> cls, Context context, Intent intent) {
        String name = cls.getName();
        Log2.debug(TAG, "runIntentInService: " + name);
        // Acquired before startService so the device cannot sleep before the service starts
        // running.
        getWakeLock(context, name).acquire();

        intent.setClassName(context, name);
        context.startService(intent);
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        String name = getClass().getName();

        try {
            Log2.debug(TAG, "onHandleIntent started: " + intent + " name: " + name);
            handleIntent(getApplicationContext(), intent);
        } finally {
            Log2.debug(TAG, "onHandleIntent finishing: " + name);

            PowerManager.WakeLock wakeLock = getWakeLock(getApplicationContext(), name);
            Log2.debug(TAG, "onHandleIntent wakeLock " + wakeLock.toString());
            // Releasing a reference-counted lock that has no holds throws, so this check covers
            // intents that did not come through startInService.
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }
}
