package com.ralnerex.ping.push;

import com.ralnerex.ping.PingClient;
import com.ralnerex.sdk.ProtocolException;
import com.ralnerex.sdk.network.ConnectionStatus;

import java.io.IOException;

/**
 * A message checker that simply connects the client to the server if the number
 * of waiting messages passed in to the method is greater than 0.
 */
public class PollMessageChecker extends AbstractMessageChecker {

    private PingClient client;

    public PollMessageChecker(PingClient client) {
        this.client = client;
    }

    protected void setClient(PingClient client) {
        this.client = client;
    }

    /**
     * Only polls while the client is disconnected.
     */
    @Override
    protected void onPoll() {
        // When the client is connected or connecting, nothing runs and nothing is rescheduled, so
        // polling stops until schedulePoll is called again.
        if (client.getConnectionStatus() == ConnectionStatus.DISCONNECTED) {
            super.onPoll();
        }
    }

    /**
     * @return the number of waiting chat messages.
     * @throws ProtocolException
     * @throws java.io.IOException
     */
    @Override
    protected int getWaitingMessagesCount() throws ProtocolException, IOException {
        return client.getWaitingChatMessageCount();
    }

    /**
     * Handle new messages on this thread, allowing the connection to be started from this application thread
     * @param numOfNewMessages The number of new messages received.
     * @throws Exception
     */
    @Override
    protected void onNewMessages(final int numOfNewMessages) throws Exception {
        // Runs on the timer thread; if it throws, the base class logs the error and schedules
        // another poll.
        client.connectOnce();
    }
}
