/*
 * Receives authentication events but does not handle them in onEvent. It wraps each one in an
 * AuthenticationTask bound to this listener and submits it to the shared TaskExecutor; the task
 * reaches the Client through the client field.
 */
package com.ralnerex.sdk;

import com.ralnerex.sdk.control.AuthenticationEventListener;
import com.ralnerex.sdk.events.AuthenticationEvent;
import com.ralnerex.sdk.events.Event;
import com.ralnerex.util.TaskExecutor;

final class AuthenticationListener implements AuthenticationEventListener {

	final Client client;

	AuthenticationListener(final Client client) {
		super();
		this.client = client;
	}

	@Override
	public final void onEvent(final AuthenticationEvent ae) {
		// Any event that is not an AuthenticationEvent fails the cast with ClassCastException.
		final AuthenticationTask task = new AuthenticationTask(this, ae);
		final TaskExecutor executor = TaskExecutor.getInstance();
		executor.submit(task);
	}

}
