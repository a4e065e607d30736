package com.ralnerex.android.xms.push;

/**
 * Ordinals serve as PendingIntent request codes, so reordering the constants orphans alarms that
 * are already scheduled.
 */
enum PushHeartbeatControl$Mode {
    /**
     * When in detection mode, the heartbeat check is just checking if the client can/has reach(ed)
     * the server over Google Cloud Messaging successfully.
     */
    DETECTION_MODE,
    /**
     * This mode is in reaction on a detection mode heartbeat alarm, that could not be received
     * successfully any more. Therefore this mode is very quickly turned off, stops the
     * Google Cloud Messaging mode and reverts to polling mode.
     */
    TIMEOUT_MODE,
    /**
     * This mode calls again the server so see if the push messaging is working again.
     */
    RECOVERY_MODE;


    @Override
    public final String toString() {
        // This string is the alarm action, so changing it changes which alarm broadcasts match.
        return "com.ralnerex.android.xms." + name();
    }
}
