/*
 * Reacts to the ping result. Only an OK result triggers the reconnect, which disconnects the
 * network before connecting again synchronously. ProtocolException2 and IOException are logged,
 * and a failed ping does nothing.
 */
package com.ralnerex.sdk;

import java.io.IOException;

import com.ralnerex.util.Log2;

final class ReconnectCallback implements ResultCallback {

	final ReconnectTask task;

	ReconnectCallback(final ReconnectTask task) {
		super();
		this.task = task;
	}

	@Override
	public final void onResult(final ActionResult result) {
		Log2.debug("Client", "Performing the reconnect!");
		if (result.isOk()) {
			try {
				this.task.client.disconnectNetwork();
				this.task.client.connectSynchronously();
			} catch (ProtocolException2 pex) {
				Log2.error("Client", "Error on performing the reconnect", pex);
			} catch (IOException cause) {
				Log2.error("Client", "Error on performing the reconnect", cause);
			}
		}
	}

}
