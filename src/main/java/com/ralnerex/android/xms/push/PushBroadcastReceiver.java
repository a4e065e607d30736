/*
 * Passes each incoming push broadcast to PushIntentService and reports success at once, without
 * waiting for that service to process the message.
 */
package com.ralnerex.android.xms.push;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralnerex.android.commons.RalneRexIntentService;

/**
 * Handles incoming push messages by passing them on to {@link PushIntentService}.
 */
public class PushBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        RalneRexIntentService.startInService(PushIntentService.class, context, intent);
        // Reports the broadcast as handled once the work is queued, not once it finishes. This
        // result code only matters when the broadcast is delivered as an ordered broadcast.
        setResultCode(Activity.RESULT_OK);
    }
}
