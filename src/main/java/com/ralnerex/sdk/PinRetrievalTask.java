/*
 * Reads the user's pin demographic from the client's event bus, stores it in the session under
 * com.ralnerex.xms.USER_PIN, and commits. Any Exception is only logged.
 */
package com.ralnerex.sdk;

import com.ralnerex.util.Log2;

final class PinRetrievalTask implements Runnable {
	final com.ralnerex.sdk.Client client;

	PinRetrievalTask(final com.ralnerex.sdk.Client client) {
		super();
		this.client = client;
	}

	@Override
	public final void run() {
		try {
			final String userPin = client.getEventBus().getDemographic("pin", false);

			client.getSession().setString("com.ralnerex.xms.USER_PIN", userPin);
			ClientSession.commitEdits();

		} catch (Exception cause) {
			Log2.error("Client", "Error while retrieving user pin.", cause);
		}
	}

}
