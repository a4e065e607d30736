/*
 * Accepts every change to the preferences it is attached to and invalidates the settings list, so
 * each visible row is redrawn.
 */
package com.ralnerex.android.xms.ui;

import android.preference.Preference;

final class SettingsListViewRefreshListener implements Preference.OnPreferenceChangeListener {
    private final SettingsActivity activity;

    SettingsListViewRefreshListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        activity.getListView().invalidateViews();
        return true;
    }
}
