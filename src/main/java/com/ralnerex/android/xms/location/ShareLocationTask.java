/*
 * Background job that sends one location through the controller's five-argument shareLocation,
 * passing the stored distance, enabled flag and friends-only choice together with the forceUpdate
 * given at creation.
 */
package com.ralnerex.android.xms.location;

import android.location.Location;

import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.sdk.ProtocolException2;
import com.ralnerex.util.Log2;

import java.io.IOException;

final class ShareLocationTask implements Runnable {
    final NearbyLocationController controller;
    final Location location;
    final boolean forceUpdate;

    ShareLocationTask(NearbyLocationController controller, Location location, boolean forceUpdate) {
        this.controller = controller;
        this.location = location;
        this.forceUpdate = forceUpdate;
    }

    @Override
    public final void run() {
        try {
            // Settings are read when the task runs, not when it is submitted, so a change in
            // between is picked up; protocol errors go to the event dispatcher and I/O errors are
            // only logged.
            controller.shareLocation(location, LocationSettings.getDistance(), LocationSettings.isLocationEnabled(),
                    LocationSettings.isFriendsOnly(), forceUpdate);
        } catch (ProtocolException2 e) {
            XmsControl.getInstance().getEventDispatcher().accept(e);
        } catch (IOException e) {
            Log2.error(NearbyLocationController.LOG_TAG, "User location could not be shared", e);
        }
    }
}
