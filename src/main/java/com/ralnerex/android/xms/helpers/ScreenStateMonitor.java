/*
 * Tracks whether the screen is on by registering a ScreenStateReceiver in its constructor; the
 * receiver updates screenOn and notifies the listener. The registration lasts until unregister is
 * called, so callers must call it once when done.
 */
package com.ralnerex.android.xms.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public final class ScreenStateMonitor {
	boolean screenOn;
	private final Context context;
	final ScreenStateListener listener;
	private final BroadcastReceiver receiver;
	public ScreenStateMonitor(Context context, ScreenStateListener listener) {
		// Starts true and becomes true again only on ACTION_USER_PRESENT, after unlock, not when
		// the screen merely turns on.
		this.screenOn = true;
		this.context = context;
		this.listener = listener;
		this.receiver = new ScreenStateReceiver(this);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		context.registerReceiver(receiver, filter);
	}
	public final boolean isScreenOn() {
		return screenOn;
	}
	public final void unregister() {
		context.unregisterReceiver(receiver);
	}
}
