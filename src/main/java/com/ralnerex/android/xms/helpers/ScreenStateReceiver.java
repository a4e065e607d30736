/*
 * Updates a ScreenStateMonitor's screenOn from the two broadcasts it registered for and passes the
 * new value to the listener, if there is one.
 */
package com.ralnerex.android.xms.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class ScreenStateReceiver extends BroadcastReceiver {
	final ScreenStateMonitor monitor;
	ScreenStateReceiver(ScreenStateMonitor monitor) {
		this.monitor = monitor;
	}
	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// A null action or any other action is ignored, and matching ignores case; for example,
		// ACTION_SCREEN_OFF sets false and calls onScreenStateChanged(false).
		if (action == null) {
			return;
		} else if (action.equalsIgnoreCase(Intent.ACTION_USER_PRESENT)) {
			monitor.screenOn = true;
			if (monitor.listener != null) {
				monitor.listener.onScreenStateChanged(monitor.screenOn);
			}
		} else if (action.equalsIgnoreCase(Intent.ACTION_SCREEN_OFF)) {
			monitor.screenOn = false;
			if (monitor.listener != null) {
				monitor.listener.onScreenStateChanged(monitor.screenOn);
			}
		}
	}
}
