package com.ralnerex.android.xms.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.ralnerex.android.xms.FlurryLogger;
import com.ralnerex.android.xms.FlurryLogger.EventType;
import com.ralnerex.util.EventParams;
import com.ralnerex.util.Log2;

/**
 * Handles the proper logistics for starting and stopping heartbeats between the client and the server.
 */
public class PushHeartbeatControl {
    /**
     * Shared log tag for all heartbeat classes in this package.
     */
    static final String TAG = PushHeartbeatControl.class.getSimpleName();

    private final Context context;

    private final PushControl prefs;

    private final AlarmManager alarmManager;

    public PushHeartbeatControl(final Context context, final PushControl prefs) {
        this.context = context;
        this.prefs = prefs;
        this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    public final void ensureHeartBeat(final boolean forceInstantCheck) {
        ensureHeartBeatCheck(forceInstantCheck, false);
    }

    /**
     * Synchronized because it cancels every alarm and then sets at most one. When the client is
     * unregistered or the interval is zero or less, it only cancels.
     */
    public final synchronized void ensureHeartBeatCheck(final boolean forceInstantCheck, final boolean onPush) {
        Log2.debug(TAG, "ensureHeartBeat() called with: forceInstantCheck == " + forceInstantCheck + " :: onPush" + onPush);
        resetAlarms();

        if (prefs.isRegistered()) {
            Log2.debug(PushHeartbeatControl.TAG, "Push is enabled. Checking for heart beat interval...");
            final long intervalMillis = PushControl.getHeartbeatIntervalMillis();
            if (intervalMillis > 0) {
                Log2.debug(PushHeartbeatControl.TAG, "heart beat interval is valid: " + intervalMillis);

                EventParams params = new EventParams();

                final long lastTriggerTime = PushControl.loadHeartbeatTriggerTime();
                final long currentTime = System.currentTimeMillis();
                Log2.debug(PushHeartbeatControl.TAG, "ensureHeartBeat() lastTriggerTime: " + lastTriggerTime + ", currentTime: " + currentTime);

                // Push known to work means detection; otherwise keep checking in recovery mode.
                final PushHeartbeatControl.Mode mode = prefs.isPushAvailable() ? PushHeartbeatControl.Mode.DETECTION_MODE : PushHeartbeatControl.Mode.RECOVERY_MODE;
                long nextTriggerTime;
                // if the anticipated last trigger time is later than current time, we apply the remaining time as the next timer duration.
                // however if a push message was received, then we will apply the heartbeat interval directly
                if (forceInstantCheck || lastTriggerTime == -1 || currentTime >= lastTriggerTime) {

                    // last anticipated trigger time was in the past (or a check is forced):
                    // a possible defect in the system causes the timer to fail,
                    // in which case we will schedule the next alarm in a minute in order to bring
                    // the heartbeat back on its feet immediately
                    nextTriggerTime = 60 * 1000;
                    if (lastTriggerTime < currentTime) {
                        params.put("detecting a possible failure of the heartbeat alarm", String.valueOf((currentTime - lastTriggerTime)) + "ms inactive");
                    }
                } else if (onPush) {
                    // apply the full interval straight away,
                    // specifically when a push message is received in order make sure we have the proper interval
                    nextTriggerTime = intervalMillis;
                    params.put("applying the heart beat interval", String.valueOf(intervalMillis) + "ms");
                } else {
                    // we keep the current timer and set it to the time difference
                    nextTriggerTime = lastTriggerTime - currentTime;

                    params.put("resuming heart beat schedule", String.valueOf(nextTriggerTime) + "ms");

                    // safety check : if the time difference computed above is greater than the actual interval
                    // we fall back to the interval
                    if (nextTriggerTime > intervalMillis) {
                        Log2.logError(TAG, "Invalid alarm interval calculated: " + nextTriggerTime);
                        params.putLong("invalid alarm interval calculated", nextTriggerTime);

                        nextTriggerTime = intervalMillis;
                    }
                }

                // the 'real' timer is only set here once as we cancelled it
                setAlarm(mode, nextTriggerTime);

                params.putBoolean("forceInstantCheck", forceInstantCheck);
                params.putBoolean("onPush", onPush);
                params.put("mode", String.valueOf(mode));
                FlurryLogger.getInstance().logEventWithParams(FlurryLogger.EventType.PUSH_HEARTBEAT_SETUP, params);
            } else {
                Log2.debug(PushHeartbeatControl.TAG, "heart beat is DISABLED.");
            }
        }
    }

    public final void stop() {
        Log2.debug(TAG, "stop()");
        // we need to cancel any existing alarms
        resetAlarms();
        // -1 marks "no schedule", which makes the next ensureHeartBeatCheck use the one-minute
        // start.
        PushControl.saveHeartbeatTriggerTime(-1);
    }

    /**
     * Schedules the next alarm with the specified mode
     *
     * @param mode The logic mode to use for this alarm
     * @param nextTriggerTime the delay for this alarm in ms
     */
    void setAlarm(final PushHeartbeatControl.Mode mode, final long nextTriggerTime) {
        final int type;
        // The delay becomes an absolute wall-clock time because the RTC alarm types take
        // wall-clock times.
        final long absTime = System.currentTimeMillis() + nextTriggerTime;
        switch (mode) {
            case DETECTION_MODE:
            case RECOVERY_MODE:
                // RTC alarms do not wake the device; they are delivered when it is next awake.
                type = AlarmManager.RTC;
                break;

            case TIMEOUT_MODE:
                type = AlarmManager.RTC_WAKEUP; // alarms in this mode wake device
                break;
            default:
                Log2.logError(PushHeartbeatControl.TAG, "Invalid mode for setAlarm " + mode);
                type = AlarmManager.RTC;
        }

        Log2.debug(PushHeartbeatControl.TAG, "Setting alarm for mode " + mode.name() + " type: " + type + ", interval:"
                + nextTriggerTime);
        alarmManager.set(type, absTime, createPendingIntent(mode));
        // The stored absolute time lets ensureHeartBeatCheck detect an alarm that never fired.
        PushControl.saveHeartbeatTriggerTime(absTime);
    }

    /**
     * Cancels the alarms of all modes
     */
    private void resetAlarms() {
        Log2.debug(PushHeartbeatControl.TAG, "resetAlarms()");
        // Cancelling works because each call rebuilds an intent with the same action and request
        // code as the one that was scheduled.
        alarmManager.cancel(createPendingIntent(PushHeartbeatControl.Mode.DETECTION_MODE));
        alarmManager.cancel(createPendingIntent(PushHeartbeatControl.Mode.TIMEOUT_MODE));
        alarmManager.cancel(createPendingIntent(PushHeartbeatControl.Mode.RECOVERY_MODE));
    }

    /**
     * Creates a PendingIntent for use with the AlarmManager
     */
    private PendingIntent createPendingIntent(final PushHeartbeatControl.Mode mode) {
        // The action comes from Mode.toString(), e.g. "com.ralnerex.android.xms.TIMEOUT_MODE"; the
        // receiver reads the mode from the extra, not the action.
        final Intent intent = new Intent(mode.toString());
        intent.putExtra("mode", mode.name());
        // the enum's ordinal is the request code to make the pending intent unique
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, mode.ordinal(), intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Log2.debug(PushHeartbeatControl.TAG, "pending intent: " + intent);

        return pendingIntent;
    }

    /**
     * Ordinals serve as PendingIntent request codes, so reordering the constants orphans alarms that
     * are already scheduled.
     */
    enum Mode {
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
}
