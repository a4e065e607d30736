/*
 * Opens the activity's SMS setup dialog, id 2, when the setup preference is tapped. It returns
 * true to mark the click as handled.
 */
package com.ralnerex.android.xms.ui.devinfo;

import android.preference.Preference;

final class SmsSetupClickListener implements Preference.OnPreferenceClickListener {
    final DevInfoActivity activity;

    SmsSetupClickListener(DevInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onPreferenceClick(Preference inPreference) {
        activity.showDialog(2);
        return true;
    }
}
