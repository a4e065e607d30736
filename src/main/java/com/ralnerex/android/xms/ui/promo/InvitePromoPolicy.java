package com.ralnerex.android.xms.ui.promo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import com.ralnerex.android.sync.Clock;
import com.ralnerex.android.xms.ui.view.InvitePromoActivity;

/**
 * Controls the invite dialog
 * first time we will show after one day, then twice more with three days in between.
 */
public final class InvitePromoPolicy implements PromoPolicy {
    private final static String PREFS_NAME = "INVITE_PROMO_SHOWED_COUNTER";
    private final static String PREFERENCES_IOR_LAST_TIME_SHOWED_KEY = "INVITE_PROMO_LAST_TIME_SHOWED";
    private final SharedPreferences preferences;

    public InvitePromoPolicy(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public boolean shouldShow() {
        // -1 means no time stored yet: the first call only stores count 0 and now, which starts
        // the one-day wait.
        if (getLastShownTime() == -1L) {
            // first time.
            saveShownState(0, Clock.currentTime());
        }

        int showedCount = getShownCount();
        if (showedCount < 3) { // we give up showing the dialog after 3 times.
            long lastShowed = getLastShownTime();
            long now = Clock.currentTime();
            long bigIntervalGap = 259200000L; // 3 days
            long smallIntervalGap = DateUtils.DAY_IN_MILLIS; // 1 day

            long waitGap = 0L;
            // Count 0 waits one day from the first check, counts 1 and 2 wait three days from the
            // last show. For example, first checked on day 0, it shows on day 1, then day 4, then
            // day 7, and never again.
            switch (showedCount) {
                case 0:
                    waitGap = smallIntervalGap;
                    break;
                case 1:
                case 2:
                    waitGap = bigIntervalGap;
                    break;
                default:
                    break;
            }
            return now - lastShowed >= waitGap;
        }

        return false;
    }

    @Override
    public void show(Activity activity) {
        // add one to the counter.
        int showedCounts = getShownCount() + 1;
        Intent intent = new Intent(activity, InvitePromoActivity.class);
        intent.putExtra("EXTRA_SHOWED_COUNTER", showedCounts);
        // start the invite dialog.
        activity.startActivity(intent);
        // now the invite dialog will show.
        // update the last showing time.
        saveShownState(showedCounts, Clock.currentTime());
    }

    /**
     * Returns the counts for show the invite dialog.
     *
     * @return the shown count for the invite dialog.
     */
    private int getShownCount() {
        return preferences.getInt(PREFS_NAME, 0);
    }

    /**
     * Returns the last shown time for the invite dialog.
     *
     * @return The last shown time for the invite dialog.
     */
    private long getLastShownTime() {
        return preferences.getLong(PREFERENCES_IOR_LAST_TIME_SHOWED_KEY, -1L);
    }

    /**
     * Stores the last shown time and the shown count for the invite dialog.
     */
    private void saveShownState(int counter, long lastShownTime) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(PREFERENCES_IOR_LAST_TIME_SHOWED_KEY, lastShownTime);
        editor.putInt(PREFS_NAME, counter);
        // commit writes synchronously, so the next shouldShow sees the new count and time.
        editor.commit();
    }

}
