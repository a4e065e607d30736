/*
 * Carries one bus status event onto the UI thread and hands its new status to
 * handleConnectionStatus without forcing an immediate update, so a disconnection shows the bar
 * only after the usual delay.
 */
package com.ralnerex.android.xms.ui.base;

import com.ralnerex.sdk.events.ConnectionStatusEvent;

final class ConnectionStatusUpdater implements Runnable {

	final AbstractXMSActivity activity;
	final ConnectionStatusEvent event;

	ConnectionStatusUpdater(final AbstractXMSActivity activity, final ConnectionStatusEvent event) {
		super();
		this.activity = activity;
		this.event = event;
	}

	@Override
	public final void run() {
		this.activity.handleConnectionStatus(this.event.getNewStatus(), false);
	}

}
