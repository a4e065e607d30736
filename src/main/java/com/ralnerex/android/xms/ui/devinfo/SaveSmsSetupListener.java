/*
 * Send handler for the SMS setup dialog. It keeps the contact number in the activity's static
 * field so a later dialog can prefill it. It then passes the number and text to SmsForwarding as a
 * received SMS.
 */
package com.ralnerex.android.xms.ui.devinfo;

import android.content.DialogInterface;
import android.widget.EditText;

import com.ralnerex.android.xms.forwarding.SmsForwarding;

final class SaveSmsSetupListener implements DialogInterface.OnClickListener {
    final EditText contactText;

    final EditText smsText;

    final DevInfoActivity activity;

    SaveSmsSetupListener(DevInfoActivity activity, EditText editText1, EditText editText2) {
        this.activity = activity;
        contactText = editText1;
        smsText = editText2;
    }

    @Override
    public final void onClick(DialogInterface inDialogInterface, int inId) {
        DevInfoActivity.smsContactNumber = contactText.getText().toString();
        SmsForwarding.reportReceivedSms(contactText.getText().toString(), smsText.getText().toString());
    }
}
