/*
 * Ok handler for the phone-number dialog. It sends SmsForwarding the switch's checked state, which
 * already holds the user's new choice, together with the typed number. The switch stays disabled
 * here; the activity's status event handler re-enables it.
 */
package com.ralnerex.android.xms.ui.devinfo;

import android.content.DialogInterface;
import android.preference.CheckBoxPreference;
import android.widget.EditText;

import com.ralnerex.android.xms.forwarding.SmsForwarding;

final class SavePhoneNumberListener implements DialogInterface.OnClickListener {
    final EditText text;

    final DevInfoActivity activity;

    SavePhoneNumberListener(DevInfoActivity activity, EditText text) {
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final void onClick(DialogInterface inDialogInterface, int inId) {
        CheckBoxPreference featureSwitch = (CheckBoxPreference) activity.findPreference("dev_feature_bscision");
        SmsForwarding.updateFeatureStatus(featureSwitch.isChecked(), text.getText().toString());
    }
}
