package com.ralnerex.sdk.network;

import com.ralnerex.sdk.Action;
import com.ralnerex.sdk.ProtocolException;

import java.io.IOException;

/**
 * Defines an interface that manages the connection with the ralneRex server.
 */
public interface Communicator {

    /**
     * Default ping interval in ms.
     */
    int DEFAULT_PINGTIME = 15000;
    /**
     * Default ping interval in ms for background operation (Android).
     */
    int BACKGROUND_PINGTIME = 5 * 60 * 1000;

    /**
     * Will add an action to the outgoing action queue.
     * It will re-order the priority of the actions according to our priority queue
     *
     * @param action is the action to enqueue for sending to the server
     */
    void enqueueAction(Action action);

    /**
     * Will remove an action from the outgoing action queue.
     *
     * @param correlationID is the cid for the action(s)
     */
    void removeActionFromQueue(String correlationID);

    /**
     * Will open a socket connection to the ralneRex server.
     * The function will return immediate it will not block the running thread.
     */
    void openConnection();

    /**
     * Will open a socket connection to the ralneRex server.
     * The function will return AFTER the resolve has occurred and the connection
     * has been setup.
     * This is an active call.
     *
     * @param keepTrying whether to continue trying to connect after a failure
     * @throws IOException if a connection failure occurred
     * @throws ProtocolException if a significant problem occurred.
     *          See {@link ProtocolExceptionCode} for details. Occurs only if keepTrying is true.
     */
    void openConnection(boolean keepTrying) throws IOException, ProtocolException;

    /**
     * Will close the socket connection. and reset the connection to initial state.
     * The function will return immediate it will not block the running thread.
     */
    void closeConnection();

    /**
     * Will return the current connection status.
     * It will either return ConnectionStatus.CONNECTED, ConnectionStatus.CONNECTING
     * of ConnectionStatus.DISCONNECTED
     * @return ref to current connection status
     */
    ConnectionStatus getConnectionStatus();

    /**
     * Returns flag to indicate if the communicator is auto reconnecting.
     * Will return true when the communicator is trying to connect a MOBILITY server after switching
     * from normal to normal-https/http (or reverse). The void SessionStateChangedNotifier::notifyConnectionStateChanged
     * method won't be called while reconnecting.
     * @return is true when auto-reconnecting
     */
    boolean isReconnecting();

    /**
     * The Timestamp
     * @return a timestamp, offset in ms
     */
    long getTimestampOffset();

    /**
     * Gives back the sent action by cid
     * @param cid is the correlationID
     * @return ref to action
     */
    public Action getSentActionByCorrelationID(String cid);

    /**
     * Set the ping interval.
     * Should be set before CM.connect
     * @param pingTime in ms
     */
    void setPingInterval(int pingTime);
}
