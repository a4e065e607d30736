package com.ralnerex.android.sync;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * This helper class exposes miscellaneous static methods for the XMS account.
 */
public final class XmsHelper {

    private XmsHelper() {
        // Don't instantiate, this class is full of static methods.
    }

    /**
     * This method starts the external query activity for a result with request
     * code 0. Once the activity exits, the activity's
     * {@link Activity#onActivityResult(int, int, Intent)} method will get
     * triggered. Nothing happens when no such activity is installed.
     *
     * @param activity the activity launching the query.
     */
    static public void startQueryActivity(Activity activity) {
        // Implicit action, so whichever installed app handles it answers. The result arrives with
        // request code 0.
        Intent intent = new Intent("com.ralnerex.android.QUERY");
        try {
            // Thrown when no app handles the action. It is swallowed so callers need no check.
            activity.startActivityForResult(intent, 0);
        } catch (ActivityNotFoundException e) {
            // No app answers: stored as not available, as a failed query is.
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("XMS_ACCOUNT_FROM_CHAT_APPLICATION_AVAILABLE", false).commit();
        }
    }

    /**
     * This method allows to query if an XMS account supplied by the chat
     * application is available on the device.
     *
     * @param preferences The preferences.
     *
     * @return {@code true} if the chat application's XMS account is available.
     */
    static public boolean isXmsAccountFromChatAvailable(SharedPreferences preferences) {
        // An absent key reads as false, so no account is assumed until the flag is written.
        return preferences.getBoolean("XMS_ACCOUNT_FROM_CHAT_APPLICATION_AVAILABLE", false);
    }
}
