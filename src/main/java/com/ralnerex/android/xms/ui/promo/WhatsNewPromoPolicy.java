/*
 * Decides whether the what's-new screen is due by comparing a number stored in the default shared
 * preferences with 0, and stores 0 once the screen is shown.
 */
package com.ralnerex.android.xms.ui.promo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ralnerex.android.xms.ui.WhatsNewActivity;

public final class WhatsNewPromoPolicy implements PromoPolicy {
    private final static String WHATSNEW_VERSION_KEY = "WHATS_NEW_LAST_DISPLAYED_VERSION";
    private final SharedPreferences preferences;

    public WhatsNewPromoPolicy(Context context) {
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public final boolean shouldShow() {
        boolean newVersion = false;
        int lastDisplayedVersion = preferences.getInt(WHATSNEW_VERSION_KEY, -1);

        // No stored value yet: stores 0 at once, so the first run records the current state and
        // returns false.
        if (lastDisplayedVersion == -1) {
            markDisplayed();
            lastDisplayedVersion = 0;
        }

        // the current version is stored as 0
        if (0 != lastDisplayedVersion) {
            newVersion = true;
        }
        return newVersion;
    }

    @Override
    public final void show(Activity activity) {
        activity.startActivity(new Intent(activity, WhatsNewActivity.class));
        markDisplayed();
    }

    /**
     * Commits synchronously, so the next shouldShow call reads 0 and returns false.
     */
    private void markDisplayed() {
        preferences.edit().putInt(WHATSNEW_VERSION_KEY, 0).commit();
    }
}
