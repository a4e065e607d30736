/*
 * Background job that calls the controller's five-argument shareLocation with a null location and
 * false in the slot where ShareLocationTask passes the enabled setting. It keeps the stored
 * distance and friends-only choice.
 */
package com.ralnerex.android.xms.location;

import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.sdk.ProtocolException2;
import com.ralnerex.util.Log2;

import java.io.IOException;

final class ClearSharingTask implements Runnable {
    final NearbyLocationController controller;

    ClearSharingTask(NearbyLocationController controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        try {
            controller.shareLocation(null, LocationSettings.getDistance(), false, LocationSettings.isFriendsOnly(), true);
        } catch (ProtocolException2 e) {
            XmsControl.getInstance().getEventDispatcher().accept(e);
        } catch (IOException e) {
            Log2.error(NearbyLocationController.LOG_TAG, "User location sharing not be stopped", e);
        }
    }
}
