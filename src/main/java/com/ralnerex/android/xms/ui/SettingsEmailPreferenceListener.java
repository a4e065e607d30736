/*
 * Checks a newly entered email preference with UserUtils.isFullName before the change is accepted.
 */
package com.ralnerex.android.xms.ui;

import android.preference.Preference;

import com.ralnerex.android.commons.AndroidUtils;
import com.ralnerex.sdk.events2.UserUtils;

final class SettingsEmailPreferenceListener implements Preference.OnPreferenceChangeListener {
    private final SettingsActivity activity;

    SettingsEmailPreferenceListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        String email = newValue.toString();
        boolean isValid = UserUtils.isFullName(email);
        if (isValid) {
            preference.setSummary(email);
        } else {
            AndroidUtils.showToast(activity, activity.getString(2131165334));
        }
        // Returning false rejects the change, so an invalid entry leaves the stored value and
        // summary as they were and only the toast is shown.
        return isValid;
    }
}
