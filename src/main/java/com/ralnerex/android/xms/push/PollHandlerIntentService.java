/*
 * PollAlarmReceiver starts this intent service. For every intent it handles, whatever the action
 * or extras, it gets the XMS client through XmsControl and tells it to stop polling.
 */
package com.ralnerex.android.xms.push;

import android.content.Context;
import android.content.Intent;

import com.ralnerex.android.commons.RalneRexIntentService;
import com.ralnerex.android.xms.XmsControl;

public class PollHandlerIntentService extends RalneRexIntentService {

    public PollHandlerIntentService() {
        super(PollHandlerIntentService.class.getName());
    }

    @Override
    protected final void handleIntent(final Context context, final Intent intent) {
        XmsControl.initialize(context.getApplicationContext()).getClient().stopPolling();
    }
}
