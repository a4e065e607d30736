/*
 * Forwards each alarm broadcast it receives to PollHandlerIntentService through
 * RalneRexIntentService.startInService and does no work itself.
 */
package com.ralnerex.android.xms.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralnerex.android.commons.RalneRexIntentService;

public class PollAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        RalneRexIntentService.startInService(PollHandlerIntentService.class, context, intent);
    }
}
