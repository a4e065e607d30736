/*
 * Runs two seconds after a resume and shows the location-settings status view when the overlay has
 * neither a current location nor a last fix.
 */
package com.ralnerex.android.xms.ui.location.activity;

final class LocationTimeoutTask implements Runnable {

    final XMSAbstractMapActivity activity;

    LocationTimeoutTask(XMSAbstractMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // onPause nulls the overlay but does not remove this posted task, hence the null check.
        if (null != activity.myLocationOverlay && activity.myLocationOverlay.getMyLocation() == null && activity.myLocationOverlay.getLastFix() == null) {
            activity.toggleStatusView();
        }
    }
}
