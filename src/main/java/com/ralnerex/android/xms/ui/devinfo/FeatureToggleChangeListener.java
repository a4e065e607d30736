/*
 * Reacts to a change of the forwarding switch by opening the activity's phone-number dialog and
 * disabling the switch. Returning true lets the checkbox keep the new value, which
 * SavePhoneNumberListener later reads.
 */
package com.ralnerex.android.xms.ui.devinfo;

import android.preference.CheckBoxPreference;
import android.preference.Preference;

final class FeatureToggleChangeListener implements Preference.OnPreferenceChangeListener {
    final DevInfoActivity activity;
    final CheckBoxPreference checkBoxPreference;

    FeatureToggleChangeListener(DevInfoActivity activity, CheckBoxPreference checkBoxPreference) {
        this.activity = activity;
        this.checkBoxPreference = checkBoxPreference;
    }

    @Override
    public final boolean onPreferenceChange(Preference inPreference, Object newValue) {
        activity.showDialog(1);
        checkBoxPreference.setEnabled(false);
        return true;
    }
}
