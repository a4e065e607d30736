/*
 * Checks an InMobi campaign until it first succeeds, storing a marker in private preferences so
 * later runs skip the check; AdTracker's context must be set first.
 */
package com.ralnerex.android.xms.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.ralnerex.util.Log2;

final class InMobiTrackTask implements Runnable {

    final AdTracker adTracker;

    InMobiTrackTask(AdTracker adTracker) {
        this.adTracker = adTracker;
    }

    public final void run() {
        SharedPreferences sharedPreferencesInMobi = adTracker.context.getSharedPreferences("InMobi_Prefs_key", Context.MODE_PRIVATE);
        Editor editor = sharedPreferencesInMobi.edit();
        // The preferences file and the key share one name, and null means no success has been
        // stored yet.
        String prefs_inmobi = sharedPreferencesInMobi.getString("InMobi_Prefs_key", null);

        // InMobi tracking
        if (prefs_inmobi == null) {
            try {
                InMobiCampaignChecker inMobiCampaignChecker = new InMobiCampaignChecker(adTracker.context, "YOUR_INMOBI_APP_ID");
                // Only a true result writes the marker; a false result or an exception leaves the
                // next run to retry.
                if (inMobiCampaignChecker.check()) {
                    editor.putString("InMobi_Prefs_key", "InMobiAdCampaign");
                    editor.commit();
                }
            } catch (Exception e) {
                Log2.debug(AdTracker.TAG, "Exception in trackInMobi(): " + e.getMessage());
            }
        }

    }
}
