/*
 * Handles Cancel on the phone-number dialog by undoing the user's checkbox change. The switch is
 * reset to the current forwarding state and re-enabled, because the toggle listener disabled it.
 */
package com.ralnerex.android.xms.ui.devinfo;

import android.content.DialogInterface;
import android.preference.CheckBoxPreference;

import com.ralnerex.android.xms.forwarding.SmsForwarding;

final class CancelFeatureSwitchListener implements DialogInterface.OnClickListener {
    final DevInfoActivity activity;

    CancelFeatureSwitchListener(DevInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface inDialogInterface, int inId) {
        CheckBoxPreference featureSwitch = (CheckBoxPreference) activity.findPreference("dev_feature_bscision");
        featureSwitch.setChecked(SmsForwarding.isEnabled());
        featureSwitch.setEnabled(true);
    }
}
