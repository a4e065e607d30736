/*
 * Passes the new value, converted with String.valueOf, to the sound control's playAsset as the
 * asset name. Returning true lets the preference store the value.
 */
package com.ralnerex.android.xms.ui;

import android.preference.Preference;

import com.ralnerex.android.xms.XmsControl;

final class SettingsPushPreferenceListener implements Preference.OnPreferenceChangeListener {
    private final SettingsActivity activity;

    SettingsPushPreferenceListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        XmsControl.getInstance().getSoundControl().playAsset(String.valueOf(newValue));
        return true;
    }
}
