package com.ralnerex.android.xms;

import com.ralnerex.android.xms.location.LocationSettings;

/**
 * Activity watch dog that stops location sharing once no activity is left.
 */
final class ActivityWatchdogThread extends Thread {

    /**
     * The control holding us.
     */
    final XmsControl control;

    /**
     * Declaration.
     *
     * @param host the control holding us.
     */
    ActivityWatchdogThread(final XmsControl host) {
        control = host;
    }

    /**
     * Indicates whether we still have activity.
     */
    private boolean activityPresent;

    @Override
    public final void run() {
        if (LocationSettings.isLocationEnabled()) {
            // make sure that location updates run again
            control.getPersistenceStore().resumeUpdates();
        }

        boolean running = true;
        // Exits when the control instance is gone, or when two consecutive 500 ms samples find no
        // activity, so a short gap between activities doesn't stop sharing. With no activity at
        // the first sample it exits after one interval.
        while (running && XmsControl.instance != null) {
            try {
                // An interrupt only cuts a sleep short; the loop continues.
                sleep(500);
            } catch (final InterruptedException e) {
            }
            final boolean present = control.hasActivity();
            running = present || activityPresent;
            activityPresent = present;
        }
        // if we've lost our UI, stop sharing the location.
        control.getPersistenceStore().setSharingEnabled(false, false);
        // Cleared so that setActivity starts a new watchdog next time.
        control.pollingThread = null;
    }
}
