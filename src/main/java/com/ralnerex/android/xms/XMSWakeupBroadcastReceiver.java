/*
 * On any broadcast it receives, initializes XmsControl with the application context and connects.
 * If that succeeds, it starts client polling and, when push is registered, makes sure the push
 * heartbeat runs.
 */
package com.ralnerex.android.xms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralnerex.android.xms.push.PushControl;
import com.ralnerex.util.Log2;

public class XMSWakeupBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		final XmsControl xmsControl = XmsControl.initialize(context.getApplicationContext());
		// When connectSafely returns false, nothing else runs: no polling and no heartbeat.
		if (xmsControl.connectSafely()) {
			xmsControl.getClient().startPolling();
            final PushControl pushControl = xmsControl.getPushControl();
            if (pushControl.isRegistered()) {
                Log2.debug("XMSWakeupBroadcastReceiver", "Starting the heart beat...");
                pushControl.getHeartbeatControl().ensureHeartBeat(false);
			}
            Log2.debug("XMSWakeupBroadcastReceiver", "XMS is getting started...");
        }
	}

}
