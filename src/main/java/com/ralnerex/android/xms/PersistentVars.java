/*
 * init must run first, because every other method works on the static preferences set there. Each
 * helper wraps its SharedPreferences call in try/catch: a failure is logged to Log2 and
 * FlurryLogger, and a read falls back to its default. Writes go through commit, which stores
 * synchronously. Video file ids are kept under keys with a "Video_" prefix, so getVideoIds can
 * gather them from all stored entries.
 */
package com.ralnerex.android.xms;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralnerex.util.Log2;

import java.util.HashMap;
import java.util.Map;

/**
 * Provides static access to persistent key/value pairs stored in shared preferences
 */
public class PersistentVars {

    /**
     * Null until init runs. Before that, the NullPointerException is caught inside each helper, so
     * reads return defaults and writes are only logged.
     */
    private static SharedPreferences preferences;

    public static void init(final Context context) {
        // MODE_PRIVATE keeps the file readable only by this app.
        preferences = context.getSharedPreferences("com.ralnerex.android.xms.persistentvars", Context.MODE_PRIVATE);
    }

    public static String getString(final String key, final String defaultValue) {
        return getStringPref(key, defaultValue);
    }

    public static void putString2(final String key, final String value) {
        putStringPref(key, value);
    }

    public static void setNewMessagesWaiting(final boolean isWaiting) {
        // Writes only when the stored value differs, which avoids a needless commit. An unreadable
        // value counts as false.
        if (getBooleanPref("NEW_MESSAGES_WAITING") != isWaiting) {
            putBooleanPref("NEW_MESSAGES_WAITING", isWaiting);
        }
    }

    public static void setSuggestionsBarDismissed(final boolean isDismissed) {
        // NOTE: stores the argument as given
        putBooleanPref("SUGGESTIONS_BAR_DISMISSED", isDismissed);
    }

    public static int getHelpBubbleCounter() {
        return getIntPref("HELP_BUBBLE_COUNTER", 0);
    }

    public static void incrementHelpBubbleCounter() {
        // If the read fails, getIntPref returns 0, so the counter is then written as 1.
        int oldNumHelpBubble = getIntPref("HELP_BUBBLE_COUNTER", 0);
        int incrementedNumHelpBubble = oldNumHelpBubble + 1;
        try {
            // commit writes synchronously, and its boolean result is ignored.
            preferences.edit().putInt("HELP_BUBBLE_COUNTER", incrementedNumHelpBubble).commit();
        }
        catch (Exception e) {
            Log2.error("PersistentVars", "Unable to store integer: HELP_BUBBLE_COUNTER;value:" + incrementedNumHelpBubble, e);
            FlurryLogger.getInstance().logError("PersistentVars error",
                                                "Error storing integer: HELP_BUBBLE_COUNTER;value:" + incrementedNumHelpBubble,
                                                PersistentVars.class.getSimpleName());
        }
    }

    public static void putVideoString(final String fileId, final String encodeId) {
        // For example, fileId "abc" is stored under the key "Video_abc".
        putStringPref("Video_" + fileId, encodeId);
    }

    public static void removeVideo(final String fileId) {
        String key = "Video_" + fileId;
        try {
            preferences.edit().remove(key).commit();
        }
        catch (Exception e) {
            Log2.error("PersistentVars", "Unable to delete preference: " + key, e);
            FlurryLogger.getInstance().logError("PersistentVars error",
                                                "Error deleting preference: " + key,
                                                PersistentVars.class.getSimpleName());
        }
    }

    /**
     * @return map of file ids and encode ids for video files
     */
    public static Map<String, String> getVideoIds() {
        Map<String, String> videoIds = new HashMap<String, String>();
        try {
            // getAll returns every entry in the file, so the prefix check picks out the video
            // keys.
            Map<String, ?> keys = preferences.getAll();
            for (String key : keys.keySet()) {
                if (key.startsWith("Video_")) {
                    // substring(6) strips the six-character "Video_" prefix, so "Video_abc" gives
                    // the file id "abc". String.valueOf also turns a non-string value into text.
                    videoIds.put(key.substring(6), String.valueOf(keys.get(key)));
                }
            }
        }
        catch (Exception e) {
            // On failure, the entries already collected are still returned.
            Log2.error("PersistentVars", "Unable to load media ids", e);
        }
        return videoIds;
    }

    private static String getStringPref(final String key, final String defaultValue) {
        // The default is kept if the read throws, including the ClassCastException raised when the
        // key holds another type.
        String value = defaultValue;
        try {
            value = preferences.getString(key, defaultValue);
        }
        catch (Exception e) {
            Log2.error("PersistentVars", "Unable to load string: " + key, e);
            FlurryLogger.getInstance().logError("PersistentVars error",
                                                "Error loading string: " + key,
                                                PersistentVars.class.getSimpleName());
        }
        return value;
    }

    private static void putStringPref(final String key, final String value) {
        try {
            preferences.edit().putString(key, value).commit();
        }
        catch (Exception e) {
            Log2.error("PersistentVars", "Unable to store string: " + key + ";value:" + value, e);
            FlurryLogger.getInstance().logError("PersistentVars error",
                                                "Error storing string: " + key + ";value:" + value,
                                                PersistentVars.class.getSimpleName());
        }
    }

    private static boolean getBooleanPref(final String key) {
        // false is used both for a missing key and for a failed read.
        boolean value = false;
        try {
            value = preferences.getBoolean(key, false);
        }
        catch (Exception e) {
            Log2.error("PersistentVars", "Unable to load boolean: " + key, e);
            FlurryLogger.getInstance().logError("PersistentVars error",
                                                "Error loading boolean: " + key,
                                                PersistentVars.class.getSimpleName());
        }
        return value;
    }

    private static void putBooleanPref(final String key, final boolean value) {
        try {
            preferences.edit().putBoolean(key, value).commit();
        }
        catch (Exception e) {
            Log2.error("PersistentVars", "Unable to store boolean: " + key + ";value:" + value, e);
            FlurryLogger.getInstance().logError("PersistentVars error",
                                                "Error storing boolean: " + key + ";value:" + value,
                                                PersistentVars.class.getSimpleName());
        }
    }

    private static int getIntPref(final String key, final int defaultValue) {
        int value = 0;
        try {
            value = preferences.getInt(key, 0);

        }
        catch (Exception e) {
            Log2.error("PersistentVars", "Unable to load integer: " + key, e);
            FlurryLogger.getInstance().logError("PersistentVars error",
                                                "Error loading integer: " + key,
                                                PersistentVars.class.getSimpleName());
        }
        return value;
    }

    public static boolean isSmsForwardingEnabled() {
        // Returns false when the flag was never set.
        return getBooleanPref("SMS_FORWARDING_ENABLED");
    }

    public static void setSmsForwardingEnabled(final boolean enabled) {
        putBooleanPref("SMS_FORWARDING_ENABLED", enabled);
    }
}
