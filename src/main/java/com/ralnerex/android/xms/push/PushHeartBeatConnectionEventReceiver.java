package com.ralnerex.android.xms.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralnerex.android.commons.AndroidUtils;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.util.Log2;

public class PushHeartBeatConnectionEventReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (AndroidUtils.isNetworkConnected(context)) {
            Log2.debug(PushHeartbeatControl.TAG, "ConnectionEvent received...the connection has been restored.");
            //when no network, clients try to do a heartbeat and fail.
            //reschedule the heartbeat when back on line.
            AndroidUtils.setReceiverEnabled(context, PushHeartBeatConnectionEventReceiver.class, false);
            XmsControl.initialize(context.getApplicationContext()).getPushControl().getHeartbeatControl().ensureHeartBeat(false);
        }
    }
}
