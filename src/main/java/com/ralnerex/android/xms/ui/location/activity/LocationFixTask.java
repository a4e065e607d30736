/*
 * Runs on the first location fix: it cancels the pending timeout so the status view stays hidden,
 * resets that view and centers the map.
 */
package com.ralnerex.android.xms.ui.location.activity;

final class LocationFixTask implements Runnable {

    final XMSAbstractMapActivity activity;

    LocationFixTask(XMSAbstractMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.handler.removeCallbacks(activity.locationTimeoutTask);
        activity.resetStatusView();
        activity.centerOnMyLocation();
    }
}
