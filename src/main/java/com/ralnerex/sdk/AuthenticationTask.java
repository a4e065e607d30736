/*
 * Acts on an authentication event only when its flag is set. It reports the contacts-out-of-sync
 * error with the event's text, then goes through the client's network controller: it refetches
 * contacts after a successful authentication and clears them for any other type.
 */
package com.ralnerex.sdk;

import com.ralnerex.sdk.events.AuthenticationEvent;
import com.ralnerex.util.ErrorReporter;
import com.ralnerex.util.EventParams;

final class AuthenticationTask implements Runnable {

	final AuthenticationListener listener;

	final AuthenticationEvent event;

	AuthenticationTask(final AuthenticationListener listener, final AuthenticationEvent event) {
		super();
		this.listener = listener;
		this.event = event;
	}

	@Override
	public final void run() {
		if (event.isFlag()) {
			final EventParams params = new EventParams();
			params.put("AuthenticationEvent", String.valueOf(event));
			ErrorReporter.report("ko on bind - contacts out of sync", params);
			if (AuthenticationEvent.Type.AUTHENTICATION_SUCCEED.equals(event.getType())) {
				listener.client.getNetworkController().retrieveContacts(true);
			} else {
				listener.client.getNetworkController().clearContacts();
			}
		}
	}

}
