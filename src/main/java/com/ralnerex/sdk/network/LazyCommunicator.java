package com.ralnerex.sdk.network;

import com.ralnerex.sdk.Action;
import com.ralnerex.sdk.ActionType;
import com.ralnerex.sdk.ClientMessageHandler;
import com.ralnerex.sdk.ClientSession;
import com.ralnerex.sdk.ProtocolException;
import com.ralnerex.sdk.events.AuthenticationEvent;
import com.ralnerex.sdk.events.ConnectionStatusChangedEvent;
import com.ralnerex.util.Log;

import java.io.IOException;
import java.util.Date;

/**
 * The lazy communicator wraps the base communicator and is responsible
 * for disconnected the connection in phases when we are disconnectd and when
 * we are connected.
 * It will therefor monitor Action traffic and disconnect the connection when
 * an timeout occurs and reconnect when needed.
 *
 */
public class LazyCommunicator implements Communicator, SessionStateChangedNotifier {

    private static final String TAG = "LazyCommunicator";

    /**
     * The status that indicates a normal operation
     */
    private static final int STATUS_READY = 0;
    /**
     * The status that indicates we are going to sleep and only
     * emits events to the notifier that indicate we are disconnected.
     */
    private static final int STATUS_GOING_TO_SLEEP = 1;
    /**
     * The status that indicates we are sleeping and only
     * emits disconnected events.
     */
    private static final int STATUS_SLEEPING = 2;

    /**
     * Value of lastRelevantActionTimestamp that stops the communication manager.
     */
    private static final long DISCONNECT = 0;
    /**
     * The timeout when we are connected and we do no longer care about
     * Actions to send or receive.
     * We will after this timeout close the connection.
     */
    private static final long CONNECTED_TIMEOUT = 5 * 60 * 1000;
    /**
     * The default timeout when we are disconnected and 
     * we do no longer care about Actions to send or receive.
     */
    private static final long DISCONNECTED_TIMEOUT_MIN = CONNECTED_TIMEOUT;
    /**
     * The maximun value that the disconnected timeout can become.
     */
    private static final long DISCONNECTED_TIMEOUT_MAX = 30 * 60 * 1000;
    /**
     * The timeout increment that is used to wake up between disconnected timeouts.
     * It will increase the disconnected timeout by this amount, up until
     * the value reaches DISCONNECTED_TIMEOUT_MAX.
     */
    private static final long DISCONNECTED_TIMEOUT_INC = 60 * 1000;

    /**
     * The internal base communicator that we aggregate.
     */
    private final BaseCommunicator communicator;
    /**
     * Indicator whether the polling should be optimized or
     * we want to poll constantly with the DISCONNECTED_TIMEOUT_MIN
     */
    private boolean optimizedPolling;
    /**
     * Internal lock that we use for sync.
     */
    private final byte[] communicationManagerLock = new byte[0];
    /**
     * The wrapped session state changed notifier.
     * This is the notifier that is called when this notifier gets a
     * connect state changed.
     */
    private final SessionStateChangedNotifier wrappedSessionNotifier;
    /**
     * The timestamp of the last action we processed.
     * If DISCONNECT, the communication manager stops.
     */
    private long lastRelevantActionTimestamp;
    /**
     * Whether we are in some state.
     * This is set before actually caliing closeConnection or openConnection
     * to prevent any communication.
     */
    private int status;
    /**
     * The current disconnected timeout.
     */
    private long currentDisconnectedTimeout;
    /**
     * The communication manager thread.
     * This is needed to run this class's state machine.
     */
    private CommunicationManager communicationManager;

    /**
     * Creates a lazy communicator object.
     * 
     * @param session a reference to the client session which manages this communicator
     * @param messageHandler a reference to the message handler which provides the input actions to this
     * class
     * @param wrappedSessionNotifier a reference to the session which connects to this communicator
     */
    public LazyCommunicator(ClientSession session, ClientMessageHandler messageHandler, SessionStateChangedNotifier wrappedSessionNotifier) {
        // The base communicator reports its state changes to this object, which filters them
        // before the wrapped notifier sees them.
        this.communicator = new BaseCommunicator(session, messageHandler, this);
        this.wrappedSessionNotifier = wrappedSessionNotifier;
        this.optimizedPolling = true; // default optimization is on.
        this.currentDisconnectedTimeout = DISCONNECTED_TIMEOUT_MIN;
        this.status = STATUS_READY;
    }

    /**
    * Sets the optimized polling flag.
    * @param value a value which indicates the new setting
    */
    public void setOptimizedPolling(boolean value) {
        // With optimized polling off, the sleep period is reset to the minimum and never grows.
        this.optimizedPolling = value;
        if (!value) {
            this.currentDisconnectedTimeout = DISCONNECTED_TIMEOUT_MIN;
        }
    }

    /**
     * Delegates the isReconnecting call to the underlying communicator
     * @return a value which indicates whether this communicator is auto-reconnecting
     */
    public boolean isReconnecting() {
        return communicator.isReconnecting();
    }

    /**
     * Returns the connection status.
     * This status is dependent on the state of the lazy communicator.
     * When the lazy communicator is in the going to sleep or the sleeping state
     * then the status will be connected.
     * Whenever the lazy communicator is in the ready state, the status
     * is the status of the base communicator.
     */
    public ConnectionStatus getConnectionStatus() {
        // While going to sleep or sleeping, CONNECTED is reported so callers do not see the idle
        // disconnect.
        if (status == STATUS_READY) {
            return communicator.getConnectionStatus();
        }
        return ConnectionStatus.CONNECTED;
    }

     /**
      *  Delegates the getTimestampOffset method call to the underlying
      * communicator.
      */
    public long getTimestampOffset() {
        return communicator.getTimestampOffset();
    }

    /**
     * Opens the connection, retrying on failure; connection errors are ignored.
     */
    public void openConnection() {
        // Both failures are swallowed; the caller gets no signal that opening failed.
        try {
            openConnection(true);
        } catch (IOException ignore) {
        } catch (ProtocolException ignore) {
        }
    }

    /**
     * Opens a connection with the specified strategy
     * @param keepTrying a value which indicates whether this connection attempt should be retried if
     * unsuccessful
     * @throws java.io.IOException raised if the underlying connection fails to be made
     * @throws com.ralnerex.sdk.ProtocolException raised if the underlying connection refuse to work with this
     * implementation
     */
    public void openConnection(boolean keepTrying) throws IOException, ProtocolException {
        synchronized (communicationManagerLock) {
            // Any value other than DISCONNECT (0) keeps the manager loop alive. Because now minus
            // 1 exceeds any timeout, a woken sleep phase ends at once and reconnects.
            lastRelevantActionTimestamp = 1;
            // The first call starts the manager thread and opens the base connection while holding
            // the lock. The manager's run() cannot enter its loop until this returns.
            if (communicationManager == null) {
                communicationManager = new CommunicationManager();
                communicationManager.start();
                communicator.openConnection(keepTrying);
            } else if (status != STATUS_READY) {
                communicationManagerLock.notifyAll();
            } else {
                lastRelevantActionTimestamp = System.currentTimeMillis();
                if (communicator.getConnectionStatus() == ConnectionStatus.DISCONNECTED) {
                    communicator.openConnection(keepTrying);
                }
            }
        }
    }

    /**
     * Closes the connection and stops the communication manager.
     */
    public void closeConnection() {
        closeConnection(true);
    }

    /**
     * With autoReconnect false the timestamp is left alone, so the manager loop keeps running.
     * With true, DISCONNECT ends the loop once the manager wakes.
     */
    void closeConnection(boolean autoReconnect) {
        synchronized (communicationManagerLock) {
            communicator.closeConnection(autoReconnect);
            if (autoReconnect) {
                lastRelevantActionTimestamp = DISCONNECT;
            }
            communicationManagerLock.notifyAll();
        }
    }

    /**
     * Enqueues the given action for immediate sending.
     * @param action an Action to queue for sending
     */
    public void enqueueAction(Action action) {
        // Sent outside the lock. Only user actions count as activity; pings, acks, handshakes and
        // binds would otherwise keep the connection open forever.
        communicator.enqueueAction(action);
        if (!isProtocolActionType(action)) {
            synchronized (communicationManagerLock) {
                // Ready status ends a sleep phase at once, and the next sleep period starts again
                // from the minimum.
                status = STATUS_READY;
                currentDisconnectedTimeout = DISCONNECTED_TIMEOUT_MIN;
                lastRelevantActionTimestamp = System.currentTimeMillis();
                communicationManagerLock.notifyAll();
            }
        }
    }

    /**
     * Determines if the given action type is a protocol specific action
     * @param action an Action
     * @return returns true when the given Action is a protocol-related action (rather than an action
     * set by an user)
     */
    private boolean isProtocolActionType(Action action) {
        ActionType type = action.getType();
        return type == ActionType.ping || type == ActionType.ack || type == ActionType.handshake ||
                type == ActionType.challengeResponseBind || type == ActionType.bind;
    }

    /**
     * Removes the action from the actions queue
     * @param correlationID the ID of the action in the queue
     */
    public void removeActionFromQueue(String correlationID) {
        communicator.removeActionFromQueue(correlationID);
    }

    /**
     * Gets the action with the given correlation id
     * @param correlationID the id of the action being sought
     * @return a previously sent action
     */
    public Action getSentActionByCorrelationID(String correlationID) {
        return communicator.getSentActionByCorrelationID(correlationID);
    }

    /**
     * Notifies changes of the authenticated state to the implementation observer
     * @param authenticationEvent the event of the change
     */
    public void notifyAuthenticationStateChanged(AuthenticationEvent authenticationEvent) {
        if (status == STATUS_READY) { //onlt pass autenthenticate events when we are not disconnecting.
            wrappedSessionNotifier.notifyAuthenticationStateChanged(authenticationEvent);
        }
    }

    /**
     * Notifies this object of a change in the connection state of the underlying socket (i.e. the
     * result of requesting an open/close operation).
     * 
     * @param connectionStatusChangedEvent a reference to the connection change event that was received
     */
    public void notifyConnectionStateChanged(ConnectionStatusChangedEvent connectionStatusChangedEvent) {
        // Events are forwarded as follows. In the ready state, all are forwarded. While going to
        // sleep, only DISCONNECTED is forwarded. While sleeping, DISCONNECTED and CONNECTED are
        // forwarded. Others are dropped.
        if (status == STATUS_READY) { //only pass connect events when we are NOT disconnecting.
            wrappedSessionNotifier.notifyConnectionStateChanged(connectionStatusChangedEvent);
        } else if ((status == STATUS_SLEEPING && connectionStatusChangedEvent.getCurrent() == ConnectionStatus.DISCONNECTED) || //on sleep all disconnects are forwarded.
                (status == STATUS_GOING_TO_SLEEP && connectionStatusChangedEvent.getCurrent() == ConnectionStatus.DISCONNECTED) ||
                (status == STATUS_SLEEPING && connectionStatusChangedEvent.getCurrent() == ConnectionStatus.CONNECTED)) {//only forward connected events when we are in the sleep mode.
            wrappedSessionNotifier.notifyConnectionStateChanged(connectionStatusChangedEvent);
        }
    }

    /**
     * Sets the period with which the client pings the server with a PING action.
     * @param interval an interval value in milliseconds
     */
    public void setPingInterval(int interval) {
        communicator.setPingInterval(interval);
    }

    /**
     * Communication Manager thread class
     */
    private class CommunicationManager extends Thread {

        private CommunicationManager() {
        }

        public void run() {
            // The lock is held for the thread's whole life and released only inside wait(). Other
            // synchronized calls proceed only while the manager waits.
            synchronized (communicationManagerLock) {
                while (lastRelevantActionTimestamp != DISCONNECT) {
                    handleConnectedStatus();
                    // The connected phase ends either by idle timeout, with the timestamp still
                    // set, or by closeConnection setting DISCONNECT.
                    boolean timeoutOccurred = (lastRelevantActionTimestamp != DISCONNECT);
                    if(timeoutOccurred) {
                        // Status changes before the close, so the events that closing emits are
                        // filtered by the sleep rules.
                        status = STATUS_GOING_TO_SLEEP;
                    }
                    communicator.closeConnection();
                    if (timeoutOccurred) {
                        //when we are here, ento disconnected mode.
                        status = STATUS_SLEEPING;
                        handleDisconnectedStatus();
                        // Set only after the reconnect attempt, so its CONNECTED event is
                        // forwarded under the sleeping rules.
                        status = STATUS_READY;
                    }
                }
                // Cleared so the next openConnection starts a fresh thread.
                communicationManager = null;
            }
        }

        private void handleConnectedStatus() {
            // Resetting to now makes every connected phase last at least CONNECTED_TIMEOUT.
            // Example: if an action arrives at minute 4, the thread wakes at 4, waits 5 more
            // minutes, and ends the phase at minute 9. The phase also never ends while connecting
            // or authenticating.
            lastRelevantActionTimestamp = System.currentTimeMillis();
            long now = lastRelevantActionTimestamp;
            Log.d(TAG, "ConnectedStatus start");

            // all these checks below guarantees that the connection is kept alive as long as it keeps
            // receiving actions to be sent to the server
            while((now - lastRelevantActionTimestamp < CONNECTED_TIMEOUT) || 
                    getConnectionStatus() == ConnectionStatus.CONNECTING ||
                    getConnectionStatus() == ConnectionStatus.AUTHENTICATING) {
                try {
                    // Interrupts and early notifies just re-check the condition. Because now is
                    // read after the wake, the wait is in practice always a full
                    // CONNECTED_TIMEOUT.
                    communicationManagerLock.wait(
                            Math.max(lastRelevantActionTimestamp - now, 0) + CONNECTED_TIMEOUT);
                } catch (InterruptedException ignore) {
                }
                now = System.currentTimeMillis();
                Log.d(TAG, "Connected tick: " + new Date());
            }
            Log.d(TAG, "ConnectedStatus end");
        }

        private void handleDisconnectedStatus() {
            // The sleep ends early when an action sets the status to ready. It also ends when
            // openConnection or closeConnection move the timestamp to 1 or 0, since now minus that
            // exceeds any timeout.
            lastRelevantActionTimestamp = System.currentTimeMillis();
            long now = lastRelevantActionTimestamp;

            while((now - lastRelevantActionTimestamp < currentDisconnectedTimeout) && status != STATUS_READY) {
                try {
                    communicationManagerLock.wait(currentDisconnectedTimeout + Math.max(lastRelevantActionTimestamp - now, 0));
                } catch (InterruptedException ignore) {
                }
                now = System.currentTimeMillis();
                Log.d(TAG, "Disconnected tick: " + new Date());
            }
            // Growth happens after each sleep, so successive periods run 5, 6, 7 minutes and so
            // on. After 25 sleeps the period stays at 30 minutes, until a user action or disabling
            // optimized polling resets it.
            if (optimizedPolling && status != STATUS_READY) {
                if(currentDisconnectedTimeout + DISCONNECTED_TIMEOUT_INC < DISCONNECTED_TIMEOUT_MAX) {
                    currentDisconnectedTimeout += DISCONNECTED_TIMEOUT_INC;
                } else {
                    currentDisconnectedTimeout = DISCONNECTED_TIMEOUT_MAX;
                }
            }
            // The connection is reopened unless closeConnection asked to stop. Failures are
            // ignored, and the outer loop then starts a new connected phase.
            if(lastRelevantActionTimestamp != DISCONNECT) {
                try {
                    communicator.openConnection(true);
                } catch (IOException ignore) {
                } catch (ProtocolException ignore) {
                }
            }
        }
    }
}
