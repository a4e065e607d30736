/*
 * Resolves a Location to an address string on a background thread and always reports back to a
 * Handler. AddressResolver lookups are retried on IOException, up to five attempts, while the
 * device is online and not an emulator; the outcome goes out as a Message.
 */
package com.ralnerex.android.commons;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.ralnerex.util.Log2;

import java.io.IOException;

final class GeocodeThread extends Thread {

    final Location location;
    final Context context;
    final Handler handler;

    GeocodeThread(Location location, Context context, Handler handler) {
        this.location = location;
        this.context = context;
        this.handler = handler;
    }

    public void run() {
        String addressStr = null;
        boolean run = true;
        int i = 0;
        int maxRetry = 5;
        int what = 0;
        try {
            while (run && (i < maxRetry)) {
                try {
                    addressStr = AddressResolver.lookupAddress(location, context);
                    // A null address ends the loop without a retry and leaves what at 0.
                    if (addressStr != null) {
                        what = 1;
                    }
                    run = false;
                } catch (IOException ex) {
                    Log2.error("Geocoder", "Impossible to connect to Geocoder", ex);

                    // A failure while offline or on an emulator stops at once; any other failure
                    // retries immediately, with no delay.
                    if (!AndroidUtils.isNetworkConnected(context) || AndroidUtils.isEmulator()) {
                        run = false;
                    } else {
                        i++;
                    }
                }
            }
        } finally {
            // send the result to the handler
            Message msg = Message.obtain();
            // Runs even if an unchecked exception escapes: what is 1 with the address under key
            // "ADDRESS", or 0 with no data.
            msg.setTarget(handler);
            msg.what = what;
            if (addressStr != null) {
                Bundle bundle = new Bundle();
                bundle.putString("ADDRESS", addressStr);
                msg.setData(bundle);
            }
            msg.sendToTarget();
        }
    }
}
