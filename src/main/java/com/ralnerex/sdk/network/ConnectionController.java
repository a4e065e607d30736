package com.ralnerex.sdk.network;

import com.ralnerex.sdk.Action;
import com.ralnerex.sdk.ProtocolException2;

import java.io.IOException;

/**
 * Handles queueing of actions, the connection lifecycle, and lookup of pending actions by
 * correlation id.
 */
public interface ConnectionController
{
    public void setMode(int mode);

    public void enqueue(Action action);

    public void setBaseUrl(String baseUrl);

    public void connect(boolean firstTime) throws ProtocolException2, IOException;

    public boolean isActive();

    public Action findPendingAction(String correlationId);

    public void removeActionFromQueue(String correlationId);

    public ConnectionStatus getStatus();

    public void reconnect();

    public void disconnect();
}
