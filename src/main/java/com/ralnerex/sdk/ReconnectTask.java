/*
 * Sends a ping whose ReconnectCallback performs the actual reconnect once the ping's result comes
 * back.
 */
package com.ralnerex.sdk;

final class ReconnectTask implements Runnable {
	final Client client;

	ReconnectTask(final Client client) {
		super();
		this.client = client;
	}

	@Override
	public final void run() {
		final Action action = ActionFactory.getInstance().createAction(com.ralnerex.sdk.ActionType.ping, null);
		action.setCallback(new ReconnectCallback(this));
		this.client.sendMessage(action);
	}
}
