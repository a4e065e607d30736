/*
 * Runs the heartbeat state machine whose alarms PushHeartbeatControl schedules, with each alarm
 * carrying its mode in the "mode" extra. onReceive moves the work to TaskExecutor.
 * handleHeartbeatAlarm then picks the next mode from the current mode, connectivity, registration
 * state and any server error. Its finally block schedules that next alarm: TIMEOUT_MODE two
 * minutes after a detection heartbeat, otherwise RECOVERY_MODE at half the interval with polling
 * switched on. When the network is down, no alarm is scheduled.
 * PushHeartBeatConnectionEventReceiver is enabled instead and restarts the heartbeat once
 * connectivity returns.
 */
package com.ralnerex.android.xms.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ralnerex.android.commons.AndroidUtils;
import com.ralnerex.android.xms.FlurryLogger;
import com.ralnerex.android.xms.FlurryLogger.EventType;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.sdk.ProtocolException2;
import com.ralnerex.util.EventParams;
import com.ralnerex.util.Log2;
import com.ralnerex.util.TaskExecutor;

import java.io.IOException;

/**
 * Broadcast receiver that receives alarm intents to send a heartbeat intent request to the server.
 */
public class PushHeartBeatAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Log2.debug(PushHeartbeatControl.TAG, "Alarm received with action " + intent.getAction());

        final String action = intent.getAction();
        // Only intents with an action are handled. Every alarm built by PushHeartbeatControl has
        // one, taken from Mode.toString().
        if (action != null) {
            // The heartbeat request may do network I/O, so it runs on the shared executor rather
            // than on the receiver's main thread.
            TaskExecutor.getInstance().submit(new PushHeartbeatRunnable(this, context, intent));
        }
    }

    final void handleHeartbeatAlarm(final Context context, final Intent intent) {
        Log2.debug(PushHeartbeatControl.TAG, "Handling the heartbeat timer intent begins...");
        // This is set only on the no-connectivity path. It makes the finally block skip
        // rescheduling, because the connection receiver takes over.
        boolean wasCallFailure = false;
        // This stays null on the unhandled-mode path, the 309 path and other protocol errors. The
        // finally block then treats null as RECOVERY_MODE.
        PushHeartbeatControl.Mode nextMode = null;
        final PushControl prefs = XmsControl.initialize(context).getPushControl();
        try {
            final Bundle extras = intent.getExtras();
            final PushHeartbeatControl.Mode currentMode = PushHeartbeatControl.Mode.valueOf(extras.getString("mode"));

            Log2.debug(PushHeartbeatControl.TAG, "current mode == " + currentMode.name());
            switch (currentMode) {
                case RECOVERY_MODE:
                case DETECTION_MODE:
                    if (AndroidUtils.isNetworkConnected(context)) {
                        Log2.debug(PushHeartbeatControl.TAG, "Sending heartbeat...");
                        final String timestamp = String.valueOf(System.currentTimeMillis());
                        // Only a registered client sends a heartbeat. An unregistered one goes
                        // straight to RECOVERY_MODE, which enables polling.
                        boolean scheduleNextHeartbeatCall = prefs.isRegistered();
                        if (scheduleNextHeartbeatCall) {
                            prefs.requestHeartbeat(timestamp);
                        }
                        // A successful detection heartbeat arms a two-minute TIMEOUT alarm. A
                        // recovery heartbeat keeps the cycle in RECOVERY_MODE, so polling stays on
                        // until that alarm is cancelled and re-armed elsewhere.
                        if (scheduleNextHeartbeatCall && currentMode != PushHeartbeatControl.Mode.RECOVERY_MODE) {
                            // in case that the heartbeat alarm doesn't fire,
                            // we will properly restart the alarm (as a different one)
                            nextMode = PushHeartbeatControl.Mode.TIMEOUT_MODE;
                        } else {
                            // Unregistered or already recovering: the next mode is RECOVERY_MODE, so
                            // the finally block marks push unavailable and starts polling.
                            nextMode = PushHeartbeatControl.Mode.RECOVERY_MODE;
                        }
                    } else {
                        Log2.debug(PushHeartbeatControl.TAG, "No connectivity...waiting for connection");
                        // The enabled receiver disables itself and calls ensureHeartBeat(false)
                        // when the network returns. That resumes the schedule from the saved
                        // trigger time.
                        AndroidUtils.setReceiverEnabled(context, PushHeartBeatConnectionEventReceiver.class, true);
                        wasCallFailure = true; //flurry logging
                        //flurry logging: heartbeat call with no network
                        EventParams params = new EventParams();
                        params.put("cause", "no connectivity");
                        FlurryLogger.getInstance().logEventWithParams(FlurryLogger.EventType.PUSH_HEARTBEAT_CALL_FAILURE, params);
                    }
                    break;
                // This alarm fired because nothing cancelled it within 120000 ms of the heartbeat
                // request. ensureHeartBeatCheck cancels all three modes when it runs.
                case TIMEOUT_MODE:
                    // no further action in this case, the alarm is restarted in recovery mode
                    nextMode = PushHeartbeatControl.Mode.RECOVERY_MODE;
                    FlurryLogger.getInstance().logEvent(FlurryLogger.EventType.PUSH_HEARTBEAT_TIMEOUT);
                    break;
                default:
                    Log2.logError(PushHeartbeatControl.TAG, "Mode not handled...mode: " + currentMode);
                    break;
            }
        } catch (final IOException ex) {
            Log2.debug(PushHeartbeatControl.TAG, "Error performing the heartbeat", ex);
            // A failed network call counts as lost push, so the next alarm runs in recovery mode
            // with polling enabled.
            nextMode = PushHeartbeatControl.Mode.RECOVERY_MODE;

            //flurry logging : exception during heartbeat
            EventParams params = new EventParams();
            if (ex.getMessage() != null) {
                params.put("cause", ex.getMessage());
            }
            FlurryLogger.getInstance().logEventWithParams(FlurryLogger.EventType.PUSH_HEARTBEAT_CALL_FAILURE, params);

        } catch (final ProtocolException2 ex) {
            Log2.debug(PushHeartbeatControl.TAG, "Error handling heartbeat", ex);
            // Error 309 re-registers for push instead of logging a failure. nextMode is left null,
            // so recovery mode and polling still follow.
            if (ex.getErrorId() == 309) {
                Log2.debug(PushHeartbeatControl.TAG, "ERROR 309 :: attempting to reset registration id and register with GCM...");
                prefs.resetRegistrationId();
                prefs.registerPush();
            } else {
                XmsControl.initialize(context).getEventDispatcher().accept(ex);

                // flurry logging : exception during heartbeat
                EventParams params = new EventParams();
                if (ex.getMessage() != null) {
                    params.put("cause", ex.getMessage());
                }
                FlurryLogger.getInstance().logEventWithParams(FlurryLogger.EventType.PUSH_HEARTBEAT_CALL_FAILURE, params);
            }
        } finally {
            // Skipped only after the no-connectivity branch. Every other path, including both
            // caught exceptions, reschedules here.
            if (!wasCallFailure) {
                final long interval = PushControl.getHeartbeatIntervalMillis();

                // An interval of zero or less disables the heartbeat. No alarm is set, so the
                // chain stops until ensureHeartBeatCheck runs again with a positive interval.
                if (interval > 0) {
                    final long nextTriggerTime;
                    if (nextMode == null) {
                        Log2.debug(PushHeartbeatControl.TAG, "Applying default mode: RECOVERY MODE");
                        nextMode = PushHeartbeatControl.Mode.RECOVERY_MODE;
                    }
                    switch (nextMode) {
                        case TIMEOUT_MODE:
                            // This fixed two-minute delay is used as a wake-up alarm by setAlarm.
                            // A push arriving in that window must cause the alarm to be cancelled
                            // for it to be avoided.
                            nextTriggerTime = 120000L;
                            break;
                        case RECOVERY_MODE:
                            // For example, a 600000 ms interval schedules the next recovery check
                            // 300000 ms from now, while polling covers message delivery.
                            nextTriggerTime = interval / 2;
                            PushControl.setPushAvailable(false);

                            XmsControl.getInstance().getClient().startPolling();

                            //flurry not really an event but anyway let's log it.
                            FlurryLogger.getInstance().logEvent(FlurryLogger.EventType.PUSH_HEARTBEAT_ENABLED_POLLING);

                            break;
                        default:
                            // nextMode is only ever TIMEOUT_MODE or RECOVERY_MODE at this point,
                            // so this throws only if a new assignment adds another mode.
                            throw new IllegalStateException("Invalid nextMode: " + nextMode);
                    }

                    Log2.debug(PushHeartbeatControl.TAG, "Scheduling new alarm...nextMode: " + nextMode
                            + ", nextTriggerTime: " + nextTriggerTime);
                    // setAlarm turns the delay into an absolute time and saves it as the heartbeat
                    // trigger time. ensureHeartBeatCheck later compares that saved time with the
                    // clock to decide whether to resume or restart.
                    prefs.getHeartbeatControl().setAlarm(nextMode, nextTriggerTime);
                } else {
                    Log2.debug(PushHeartbeatControl.TAG, "SHUTTING DOWN the heart beat");
                }
            }
        }
    }
}
