/*
 * Sends a download conversion request to a JumpTap URL built from the device's ANDROID_ID, then
 * stores a marker in private preferences once the server answers HTTP 200, so later runs skip the
 * request. Until that marker exists, each run tries again, and AdTracker's context must be set
 * first.
 */
package com.ralnerex.android.xms.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.provider.Settings;

import com.ralnerex.util.Log2;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

final class JumpTapTrackTask implements Runnable {

    final AdTracker adTracker;

    JumpTapTrackTask(AdTracker  adTracker) {
        this.adTracker = adTracker;
    }

    public final void run() {
        SharedPreferences sharedPreferencesJumpTap = adTracker.context.getSharedPreferences("Jumptap_Prefs_key", Context.MODE_PRIVATE);
        Editor editor = sharedPreferencesJumpTap.edit();
        String prefs_jumptap = sharedPreferencesJumpTap.getString("Jumptap_Prefs_key", null);

        // JumpTap tracking
        if (prefs_jumptap == null) {
            try {
                String android_id = Settings.Secure.getString(adTracker.context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                String url = "http://a.jumptap.com/a/conversion?hid="+ android_id +"&app=com.ralnerex.android.xms&event=download";

                HttpURLConnection connection = null;
                try {
                    URL conversionURL = new URL(url);
                    connection = (HttpURLConnection) conversionURL.openConnection();
                    connection.setDoInput(true);
                    // Connecting and reading each wait at most 30 seconds (30000 ms) before an
                    // IOException ends the attempt.
                    connection.setConnectTimeout(30000);
                    connection.setReadTimeout(30000);
                    connection.connect();
                    // Any other status, such as 204 or 500, stores nothing, so the request repeats
                    // on the next run.
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        editor.putString("Jumptap_Prefs_key", "JumptapAdCampaign");
                        editor.commit();
                    }
                } catch (IOException e) {
                    Log2.debug(AdTracker.TAG, "IOException for Jumptap: " + e.getMessage());
                } finally {
                    // connection is still null if openConnection() threw, so disconnect only runs
                    // once a connection object exists.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            } catch (Exception e) {
                Log2.debug(AdTracker.TAG, "Exception in trackJumpTap(): " + e.getMessage());
            }
        }
    }
}
