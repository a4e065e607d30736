/*
 * Main-thread job that builds and starts one expiry timer for a matched contact and records it in
 * the controller.
 */
package com.ralnerex.android.xms.location;

import android.os.CountDownTimer;

import com.ralnerex.sdk.model.LocationEntry;
import com.ralnerex.sdk.model.LocationKey;

final class StartTimerTask implements Runnable {
    final NearbyLocationController controller;
    final LocationEntry contact;

    StartTimerTask(NearbyLocationController controller, LocationEntry contact) {
        this.controller = controller;
        this.contact = contact;
    }

    @Override
    public final void run() {
        // TTL is read as whole seconds and multiplied in int, so TTL 30 gives 30000 ms. A missing
        // TTL fails on unboxing, and values above 2147483 overflow.
        final Integer ttlMillis = ((Integer) contact.getProperty(LocationKey.TTL)) * 1000;
        // Duration and tick interval are the same value, so at most one tick comes before
        // onFinish.
        CountDownTimer timer = new ContactExpiryTimer(this, ttlMillis, ttlMillis);
        synchronized (controller.lock) {
            // Recorded under lock before start, so removeContact can find and cancel it.
            controller.expiryTimers.put(contact, timer);
        }
        timer.start();
    }
}
