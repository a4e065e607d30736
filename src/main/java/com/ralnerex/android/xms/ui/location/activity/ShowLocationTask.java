/*
 * Centers on the shared point, which as a single point gets zoom level 18, and then opens its
 * bubble.
 */
package com.ralnerex.android.xms.ui.location.activity;

final class ShowLocationTask implements Runnable {

    final DisplayLocationMapActivity activity;

    ShowLocationTask(DisplayLocationMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.showLocation(activity.location);
        activity.locationOverlay.showBubble();
    }
}
