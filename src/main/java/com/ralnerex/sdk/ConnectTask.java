/*
 * On run, reconnects the client's network manager. A RuntimeException is reported with the
 * triggering action's text, then rethrown so that it still reaches whatever runs this task.
 */
package com.ralnerex.sdk;

import com.ralnerex.util.ErrorReporter;

final class ConnectTask implements Runnable {

	final Client client;

	final Action action;

	ConnectTask(final Client client, final Action action) {
		super();
		this.client = client;
		this.action = action;
	}

	@Override
	public final void run() {
		try {
			client.networkManager.reconnect();
		} catch (RuntimeException ex) {
			final String message = "Exception connecting because of action " + action;
			ErrorReporter.report(message, String.valueOf(ex.getMessage()), "Client");
			throw ex;
		}
	}
}
