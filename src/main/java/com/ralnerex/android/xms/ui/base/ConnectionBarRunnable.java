/*
 * Posted by AbstractXMSActivity to reveal the connection-issues bar and mark it as showing. The
 * bar is animated when showBar is true, which is the default; onResume clears it for an instant
 * redisplay.
 */
package com.ralnerex.android.xms.ui.base;

final class ConnectionBarRunnable implements Runnable {

	final AbstractXMSActivity activity;

	public boolean showBar;

	ConnectionBarRunnable(final AbstractXMSActivity activity) {
		super();
		this.activity = activity;
		this.showBar = true;
	}

	@Override
	public final void run() {
		if (this.activity.connectionIssuesBar != null)
			this.activity.connectionIssuesBar.setVisible(true, showBar);
		this.activity.showingConnectionIssuesBar = true;
	}

}
