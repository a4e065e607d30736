package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the Flurry analytics SDK: sends nothing, and records what it is told in the log.
 * Events are recorded only while event logging is on.
 */
public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";
    private static boolean logEvents = true;

    private FlurryAgent() {
    }

    private static void record(String text) {
        Log.i(TAG, text);
    }

    public static void setLogEnabled(boolean enabled) {
        record("logEnabled = " + enabled);
    }

    public static void setCaptureUncaughtExceptions(boolean capture) {
        record("captureUncaughtExceptions = " + capture);
    }

    public static void setUseHttps(boolean useHttps) {
        record("useHttps = " + useHttps);
    }

    public static void setReportLocation(boolean report) {
        record("reportLocation = " + report);
    }

    public static synchronized void setLogEvents(boolean enabled) {
        logEvents = enabled;
        record("logEvents = " + enabled);
    }

    public static void setUserId(String userId) {
        record("userId = " + userId);
    }

    public static void onStartSession(Context context, String apiKey) {
        record("session started by " + context.getClass().getSimpleName());
    }

    public static void onEndSession(Context context) {
        record("session ended by " + context.getClass().getSimpleName());
    }

    public static void onEvent(String eventId) {
        onEvent(eventId, null);
    }

    public static synchronized void onEvent(String eventId, Map<String, String> parameters) {
        if (logEvents) {
            record("event " + eventId + (parameters == null ? "" : " " + parameters));
        }
    }

    public static void onError(String errorId, String message, String errorClass) {
        record("error " + errorId + ": " + message + " (" + errorClass + ")");
    }
}
