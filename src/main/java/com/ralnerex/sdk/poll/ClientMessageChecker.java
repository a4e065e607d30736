package com.ralnerex.sdk.poll;

import com.ralnerex.sdk.Client;
import com.ralnerex.sdk.ProtocolException2;
import com.ralnerex.sdk.network.ConnectionStatus;

import java.io.IOException;

/**
 * Polls for waiting messages only while the client is disconnected; otherwise checkForMessages
 * does nothing and schedules no next poll. The waiting count comes from the client, and retrieving
 * messages means connecting the client.
 */
public class ClientMessageChecker extends AbstractMessageChecker {

	private Client client;

	public ClientMessageChecker(Client client) {
		super();
		this.client = client;
	}

	@Override
	public final void checkForMessages() {
		ConnectionStatus status = client.getConnectionStatus();

		if (status == ConnectionStatus.DISCONNECTED) {
			super.checkForMessages();
		}
	}

	@Override
	protected final int getWaitingMessageCount() throws IOException {
		return client.getPendingMessageCount();
	}

	@Override
	protected final void retrieveMessages() throws ProtocolException2, IOException {
		client.connect();
	}

}
