/*
 * Handles the send-result broadcast for one message sent by SmsUtils.sendSms: it unregisters
 * itself, then reports the outcome to the stored callback.
 */
package com.ralnerex.android.commons;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralnerex.util.Log2;

final class SmsSentReceiver extends BroadcastReceiver {

    final SmsResultCallback callback;
    
    SmsSentReceiver(SmsResultCallback callback) {
        this.callback = callback;
    }
    
    @Override
    public final void onReceive(Context context, Intent intent) {
        // Unregister right away; a failed unregistration is only logged
        try {
            // Because the receiver removes itself first, a later broadcast with the same action
            // does not reach this instance again.
            context.unregisterReceiver(this);
        } catch (IllegalArgumentException e) {
            Log2.error("SmsUtils", "Error unregistering message receiver", e);
        }

        switch (getResultCode()) {
        case Activity.RESULT_OK:
            Log2.debug("SmsUtils", "Message sent.");
            callback.onSent();
            break;
        // Every result code other than RESULT_OK counts as a failure and is passed unchanged to
        // onSendFailed.
        default:
            Log2.debug("SmsUtils", "Sending message failed! (code: "
                    + getResultCode() + ")");
            callback.onSendFailed(getResultCode());
            break;
        }
    }

}
