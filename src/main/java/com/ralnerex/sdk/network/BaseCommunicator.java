package com.ralnerex.sdk.network;

import com.ralnerex.android.xms.forwarding.SmsForwarding;
import com.ralnerex.sdk.Action;
import com.ralnerex.sdk.ActionFactory;
import com.ralnerex.sdk.ActionResult;
import com.ralnerex.sdk.ActionType;
import com.ralnerex.sdk.ClientMessageHandler;
import com.ralnerex.sdk.ClientSession;
import com.ralnerex.sdk.ConfigInfo;
import com.ralnerex.sdk.Message;
import com.ralnerex.sdk.Message2;
import com.ralnerex.sdk.MessageRouter;
import com.ralnerex.sdk.MessageType;
import com.ralnerex.sdk.ProtocolException;
import com.ralnerex.sdk.ProtocolException2;
import com.ralnerex.sdk.ProtocolExceptions;
import com.ralnerex.sdk.Result;
import com.ralnerex.sdk.events.AuthenticationEvent;
import com.ralnerex.sdk.events.ConnectionStatusChangedEvent;
import com.ralnerex.sdk.events.ConnectionStatusEvent;
import com.ralnerex.sdk.events2.BusProvider;
import com.ralnerex.util.Log;
import com.ralnerex.util.Queue;
import com.ralnerex.util.Utilities;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Drives one backend connection: queues actions, writes them from a sender thread, matches results
 * and messages back to sent actions, sends keep-alive pings and reconnects after drops.
 * actionQueueLock guards actionQueue, priorityActionQueue, sentQueue and sentHashtable. The
 * object's own monitor guards connectionStatus, outputStream and reconnectThread.
 */
public class BaseCommunicator implements Communicator, InputHandler, ConnectionController, MessageListener {
    /** Class' TAG. */
    private static final String TAG = "BaseCommunicator";

    /** The maximum number of actions held by the sent queue. When it exceeds, actions will shift. */
    private static final int SENT_QUEUE_MAX_SIZE = 200;

    // injected objects

    private final SessionStateChangedNotifier sessionNotifier;

    private final ClientMessageHandler clientMessageHandler;

    /** Routes the events and errors of the current client; null when built with a ClientMessageHandler. */
    private MessageRouter router;

    /** Reference to the client session this communicator is for. */
    private final ClientSession clientSession;

    /** Reference to the ActionFactory used to create actions. */
    private final ActionFactory actionFactory;

    /** The synchronization lock used when adding/removing an action to/from the action queue. */
    private final byte[] actionQueueLock = new byte[0];

    /** The action sending thread. */
    private SendActionThread sendActionThread;

    /** The keep alive thread. */
    private PingKeepAliveThread pingKeepAliveThread;

    /** The timestamp offset in milliseconds (client time - server time). */
    private long timestampOffset;

    /** The action queue. */
    private final Queue actionQueue;

    /** The high priority action queue. */
    private final Queue priorityActionQueue;

    /** The queue with sent actions. */
    private final Queue sentQueue;

    /** The hashtable with the sent actions. */
    private final Hashtable sentHashtable;

    /** Timestamp when the last action was sent. */
    private long lastActionSentTime = 0;

    /**
     * True only while closeConnection runs, so the drop reported when the socket is closed on
     * purpose does not start a reconnect.
     */
    private volatile boolean disconnecting;

    /** Used to (re)start stream to read from. */
    private LineReader lineReader;

    /** Reference to the currently in-use outputstream used to write actions. */
    private OutputStream outputStream;

    /** Thread which is in charge of reconnection when the backend connection gets dropped unexpectedly. */
    private ReconnectThread reconnectThread;

    /** The current connection status. */
    private ConnectionStatus connectionStatus;

    /**
     * The interval for sending keepalive pings in ms. (if the app doesn't send any action in the given interval, a ping
     * will be send to keep the connection alive).
     * Default is 15000.
     */
    private volatile int pingInterval = 15000;

    /** The synchronization lock used when retrieving or closing the sending thread. */
    private final byte[] sendActionThreadLock = new byte[0];

    /** The synchronization lock used when retrieving or closing the keep alive thread. */
    private final byte[] pingKeepAliveThreadLock = new byte[0];

    /** The synchronization lock used when opening or closing the connection. */
    private final byte[] connectivityLock = new byte[0];

    /**
     * Keeps each value of a bind result's e_settings (a JSON object) in the session's "e_settings"
     * namespace, where the app reads them (the push heartbeat interval in seconds, the group size).
     */
    static void applySettings(final BaseCommunicator communicator, final String settings) {
        if (settings == null) {
            return;
        }
        try {
            final org.json.JSONObject values = new org.json.JSONObject(settings);
            for (final java.util.Iterator<String> keys = values.keys(); keys.hasNext();) {
                final String key = keys.next();
                communicator.clientSession.putStringInNamespace("e_settings", key, values.getString(key));
            }
        } catch (final org.json.JSONException e) {
            Log.e(TAG, "Invalid e_settings: " + settings, e);
        }
    }

    /**
     * Constructs the BaseCommunicator.
     *
     * @param clientSession The client session.
     * @param clientMessageHandler The client message handler.
     * @param sessionNotifier the session state changed notifier used to dispatch session new connection/authentication
     *            states
     */
    public BaseCommunicator(final ClientSession clientSession, final ClientMessageHandler clientMessageHandler,
                    final SessionStateChangedNotifier sessionNotifier) {
        this.clientMessageHandler = clientMessageHandler;
        this.clientSession = clientSession;
        this.sessionNotifier = sessionNotifier;

        // create the used action factory
        actionFactory = ActionFactory.getInstance();
        // set the connection status
        connectionStatus = ConnectionStatus.DISCONNECTED;
        // set the time offset
        timestampOffset = 0;

        actionQueue = new Queue();
        priorityActionQueue = new Queue();
        sentQueue = new Queue();
        sentHashtable = new Hashtable();

        // create the sending thread
        sendActionThread = new SendActionThread();
        // The threads run from construction on. closeConnection stops them and sets them to null,
        // and openConnection starts fresh ones.
        sendActionThread.start();

        // create the keep alive thread
        pingKeepAliveThread = new PingKeepAliveThread();
        pingKeepAliveThread.start();
    }

    /**
     * Constructs the communicator of the current client: events go to the router, status changes
     * to the bus as ConnectionStatusEvent, and bind outcomes to the authentication listener.
     */
    public BaseCommunicator(final ClientSession clientSession, final MessageRouter router,
                    final AuthenticationListener authListener) {
        this(clientSession, null, new SessionStateChangedNotifier() {
            public void notifyConnectionStateChanged(final ConnectionStatusChangedEvent event) {
                BusProvider.post(new ConnectionStatusEvent(event.getPrevious(), event.getCurrent()));
            }

            public void notifyAuthenticationStateChanged(final AuthenticationEvent event) {
                authListener.onAuthenticationEvent(event);
            }
        });
        this.router = router;
    }

    protected void changeConnectionStatus(final ConnectionStatus newConnectionStatus) {
        Log.d(TAG, "newConnectionStatus: " + newConnectionStatus + ", " + "connectionStatus: " + getConnectionStatus());

        // The listener runs only when the status really changes, and only after the monitor is
        // released, so it is called without this object's lock held.
        if (!newConnectionStatus.equals(getConnectionStatus())) {
            ConnectionStatus previousStatus;
            synchronized (this) {
                previousStatus = connectionStatus;
                connectionStatus = newConnectionStatus;
            }
            sessionNotifier.notifyConnectionStateChanged(new ConnectionStatusChangedEvent(previousStatus, connectionStatus));
        }
    }

    /**
     * At most one ReconnectThread at a time; the thread clears reconnectThread itself when its
     * loop ends.
     */
    synchronized private void ensureReconnecting() {
        if (!isReconnecting()) {
            reconnectThread = new ReconnectThread();
            reconnectThread.start();
        }
    }

    synchronized public boolean isReconnecting() {
        return reconnectThread != null;
    }

    synchronized private void stopReconnecting() {
        reconnectThread = null;
    }

    synchronized public ConnectionStatus getConnectionStatus() {
        return connectionStatus;
    }

    public long getTimestampOffset() {
        return timestampOffset;
    }

    public void openConnection() {
        try {
            openConnection(true);
        } catch (IOException ioe) {
            Log.e(TAG, "IOException on openConnection(): " + ioe.getMessage(), ioe);
        } catch (ProtocolException pe) {
            Log.e(TAG, "ProtocolException on openConnection(): " + pe.getMessage(), pe);
        }
    }

    public void openConnection(final boolean keepTrying) throws IOException, ProtocolException {
        try {
            synchronized (connectivityLock) {
                // only open a connection when currently disconnected
                if (getConnectionStatus() == ConnectionStatus.DISCONNECTED) {
                    // Only a DISCONNECTED communicator opens a connection; in any other state,
                    // including DISCONNECTING, the call does nothing. ReconnectThread calls
                    // closeConnection(false) first to get back to DISCONNECTED.
                    changeConnectionStatus(ConnectionStatus.CONNECTING);

                    synchronized (sendActionThreadLock) {
                        if (sendActionThread == null) {
                            // create the sending thread
                            sendActionThread = new SendActionThread();
                            sendActionThread.start();
                        }
                    }
                    synchronized (pingKeepAliveThreadLock) {
                        if (pingKeepAliveThread == null) {
                            // create the keep alive thread
                            pingKeepAliveThread = new PingKeepAliveThread();
                            pingKeepAliveThread.start();
                        }
                    }

                    // get the server address
                    String serverURL = clientSession.getProperty("server");

                    // Without a stored server, one is fetched from the REST service for this
                    // session.
                    if (serverURL == null) {
                        serverURL = RestServiceCaller.getInstance().fetchServerUrl();
                    }

                    com.ralnerex.http.Connection sc;
                    try {
                        // create the connection
                        sc = ConnectionFactory.getInstance().openCached(
                                        serverURL,
                                        String.valueOf(true).equals(clientSession.getProperty("com.ralnerex.sdk.ClientSession.USE_SECURE_CONNECTION")));
                    }
                    catch (IOException ioe) {
                        // forgetting the load balanced server so that the load balanced server list to be fetched again
                        forgetLoadbalancedServer();
                        throw ioe;
                    }

                    // The reader has to be running before the handshake is queued, or its result
                    // could not be read.
                    lineReader = new LineReader(sc.getInputStream(), this);
                    lineReader.startReading(true);

                    // get the reference to the stream
                    setOutputStream(sc.getOutputStream());

                    // Must be set before the handshake is queued: sendActionToBackend writes while
                    // AUTHENTICATING only for high-priority actions, and writes nothing while
                    // CONNECTING.
                    changeConnectionStatus(ConnectionStatus.AUTHENTICATING);

                    Action handshakeAuthAction = actionFactory.createAction(ActionType.handshake, null);
                    String selectedMechanism = selectAuthenticationMechanism(null);// TODO: Support scanning on supported
                    // mechanisms
                    handshakeAuthAction.setParameter("e_mechanism", selectedMechanism);
                    boolean compression = "true".equals(ConfigInfo.getProperty("ralnerex.compression"));
                    if (compression)
                    {
                        handshakeAuthAction.setParameter("e_compression", "stream");
                    }
                    // High priority lets it be written while AUTHENTICATING, ahead of any normal
                    // actions already queued.
                    handshakeAuthAction.markCompleted(true);
                    handshakeAuthAction.setResultHandler(new Action.ResultHandler() {
                        public void handleResult(final Result result) {
                            if (result.isOk()) {
                                if ("true".equals(ConfigInfo.getProperty("ralnerex.compression"))) {
                                    // Compression is switched on unless the server answers exactly
                                    // "0"; a missing parameter also enables it. The reader and the
                                    // output stream are switched together so both directions stay
                                    // in step.
                                    if (!"0".equals(result.getParameterValue("e_streamcompression"))) {
                                        lineReader.enableBuffering();
                                        setOutputStream(new java.util.zip.DeflaterOutputStream(getOutputStream(), true));
                                    }
                                }

                                // Offset is client minus server time, e.g. client 1000500 and
                                // server 1000000 give 500. A missing or non-numeric e_time makes
                                // parseLong throw, and the previous offset is kept.
                                try {
                                    long clientTime = System.currentTimeMillis();
                                    long serverTime = Long.parseLong(result.getParameterValue("e_time"));
                                    timestampOffset = clientTime - serverTime;
                                } catch (final NumberFormatException e) {
                                    // just ignore this error
                                }

                                String challenge = result.getParameterValue("e_challenge");

                                String response = Utilities.getResponseFromChallenge(challenge,
                                        clientSession.getProperty("access_token"),
                                        clientSession.getProperty("client_id"));

                                Action challengeResponseBindAction = actionFactory.createAction(
                                                ActionType.challengeResponseBind, null);
                                challengeResponseBindAction.setParameter("e_protocol", actionFactory.getVersion());
                                challengeResponseBindAction.setParameter("e_clientversion", ConfigInfo.getProperty("ralnerex.client.version"));
                                String hash = clientSession.getProperty("hash");
                                if (hash != null) {
                                    challengeResponseBindAction.setParameter("e_hash", hash);
                                }
                                challengeResponseBindAction.setParameter("e_response", response);
                                challengeResponseBindAction.setParameter("e_clientid", clientSession.getProperty("client_id"));

                                addAdditionalBindParameters(challengeResponseBindAction);

                                challengeResponseBindAction.markCompleted(true);
                                challengeResponseBindAction.setResultHandler(new Action.ResultHandler() {

                                    public void handleResult(final Result result) {
                                        if (result.isOk()) {
                                            String hash = result.getParameterValue("e_hash");

                                            // The returned hash is stored and persisted even if
                                            // absent, and sent as e_hash on the next bind.
                                            clientSession.setProperty("hash", hash);
                                            applySettings(BaseCommunicator.this, result.getParameterValue("e_settings"));
                                            // persist the client session properties
                                            clientSession.persist();
                                            // a virtual number in the answer turns SMS forwarding on, its absence off
                                            SmsForwarding.applyConfig(new ActionResult(result.getParameters(), result.getAction()));

                                            sessionNotifier.notifyAuthenticationStateChanged(new AuthenticationEvent(AuthenticationEvent.Type.AUTHENTICATION_SUCCEED));
                                            changeConnectionStatus(ConnectionStatus.CONNECTED);
                                        } else {
                                            // try to forget the load balanced server and to retrieve the list of the servers
                                            // again if any problems occur on logging in.
                                            forgetLoadbalancedServer();

                                            ProtocolException pe = result.getProtocolException();
                                            if (pe != null) {
                                                switch (pe.getErrorId()) {
                                                case ProtocolException.SEE_OTHER_HOST:
                                                    Log.d(TAG, "KO on CHALLENGE_RESPONSE_BIND (see-other-host): " + result);

                                                    clientSession.setProperty("server", null);

                                                    // on disconnection try to authorise and use a new loadbalancer when possible
                                                    onConnectionDropped();
                                                    break;
                                                case ProtocolException.INVALID_TOKEN:
                                                case ProtocolException.EXPIRED_TOKEN:
                                                    Log.d(TAG, "KO on CHALLENGE_RESPONSE_BIND (expired-token): " + result);
                                                    // closeConnection clears reconnectThread, so it must
                                                    // come before ensureReconnecting; the other order
                                                    // would lose the new thread.
                                                    closeConnection();

                                                    try {
                                                        RestServiceCaller.getInstance().authorize();

                                                        // try to reconnect
                                                        ensureReconnecting();
                                                    } catch (final Exception e) {
                                                        Log.d(TAG, "Exception on authorize on challenge_response_bind: " + e);
                                                        closeConnection();

                                                        sessionNotifier.notifyAuthenticationStateChanged(new AuthenticationEvent(AuthenticationEvent.Type.AUTHENTICATION_FAILED,
                                                                        e));
                                                    }

                                                    break;
                                                case ProtocolException.SESSION_ALREADY_CONNECTED:
                                                    Log.d(TAG, "KO on CHALLENGE_RESPONSE_BIND (conflict): " + result);
                                                    // 305 retries with the server's clientsession_id as
                                                    // e_hash; 315 retries without one.
                                                    retryBind(result.getParameterValue("clientsession_id"));
                                                    break;
                                                case ProtocolException.UNEXISTING_CLIENT_SESSION:
                                                    Log.d(TAG, "KO on CHALLENGE_RESPONSE_BIND (conflict): " + result);
                                                    retryBind(null);
                                                    break;
                                                case ProtocolException.MAINTENANCE_MODE:
                                                    Log.d(TAG, "KO on CHALLENGE_RESPONSE_BIND: " + result);
                                                    closeConnection();

                                                    sessionNotifier.notifyAuthenticationStateChanged(new AuthenticationEvent(
                                                                    AuthenticationEvent.Type.AUTHENTICATION_FAILED, null));

                                                    // pass the exception to client
                                                    if (router != null) {
                                                        router.onError(ProtocolExceptions.create(pe.getErrorId(), pe.getErrorCode(), pe.getErrorType(), pe.getMessage(), null));
                                                    } else {
                                                        clientMessageHandler.handleProtocolException(pe);
                                                    }
                                                    break;
                                                default:
                                                    Log.d(TAG, "KO on CHALLENGE_RESPONSE_BIND: " + result);
                                                    closeConnection();

                                                    sessionNotifier.notifyAuthenticationStateChanged(new AuthenticationEvent(
                                                                    AuthenticationEvent.Type.AUTHENTICATION_FAILED, result.getProtocolException()));
                                                    break;
                                                }
                                            } else {
                                                Log.d(TAG, "NO RESULT on CHALLENGE_RESPONSE_BIND! ");
                                                closeConnection();

                                                sessionNotifier.notifyAuthenticationStateChanged(new AuthenticationEvent(AuthenticationEvent.Type.AUTHENTICATION_FAILED, null));
                                            }
                                        }
                                    }
                                });

                                enqueueAction(challengeResponseBindAction);
                            } else {
                                Log.d(TAG, "KO on HANDSHAKE_AUTH: " + result);

                                // try to forget the load balanced server and to retrieve the list of the servers
                                // again if any problems occur on connecting.
                                forgetLoadbalancedServer();
                                closeConnection();

                                sessionNotifier.notifyAuthenticationStateChanged(new AuthenticationEvent(AuthenticationEvent.Type.AUTHENTICATION_FAILED,
                                                result.getProtocolException()));

                            }
                        }
                    });

                    enqueueAction(handshakeAuthAction);
                }
            }
        } catch (ProtocolException e) {
            Log.d(TAG, "ProtocolException on openConnection(" + keepTrying + "): " + e.getMessage());

            // With keepTrying false the caller gets the exception after a full close; with true
            // the ReconnectThread stays in charge.
            if (!keepTrying) {
                closeConnection();
                throw e;
            }
            // using closeConnection would stop reconnecting, what we don't really want
            onConnectionDropped();
        } catch (IOException e) {
            Log.d(TAG, "IOException on openConnection(" + keepTrying + "): " + e.getMessage());

            if (!keepTrying) {
                closeConnection();
                throw e;
            }
            // using closeConnection would stop reconnecting, what we don't really want
            onConnectionDropped();
        }
    }

    /**
     * Plain BIND sent after a bind conflict; its failures are handled like CHALLENGE_RESPONSE_BIND
     * failures, but with fewer error cases.
     */
    private void retryBind(final String useHash) {
        Action bindAction = actionFactory.createAction(ActionType.bind, null);
        bindAction.setParameter("e_protocol", actionFactory.getVersion());
        bindAction.setParameter("e_clientversion", ConfigInfo.getProperty("ralnerex.client.version"));
        if (useHash != null) {
            bindAction.setParameter("e_hash", useHash);
        }

        addAdditionalBindParameters(bindAction);

        bindAction.markCompleted(true);
        bindAction.setResultHandler(new Action.ResultHandler() {

            public void handleResult(final Result result) {
                if (result.isOk()) {
                    String hash = result.getParameterValue("e_hash");

                    clientSession.setProperty("hash", hash);
                    applySettings(BaseCommunicator.this, result.getParameterValue("e_settings"));
                    // persist the client session properties
                    clientSession.persist();
                    SmsForwarding.applyConfig(new ActionResult(result.getParameters(), result.getAction()));

                    sessionNotifier.notifyAuthenticationStateChanged(new AuthenticationEvent(AuthenticationEvent.Type.AUTHENTICATION_SUCCEED, true));
                    changeConnectionStatus(ConnectionStatus.CONNECTED);
                } else {
                    // try to forget the load balanced server and to retrieve the list of the servers
                    // again if any problems occur on logging in.
                    forgetLoadbalancedServer();

                    final ProtocolException pe = result.getProtocolException();

                    if (pe != null) {
                        switch (pe.getErrorId()) {
                        case ProtocolException.SEE_OTHER_HOST:
                            Log.d(TAG, "KO on BIND (see-other-host): " + result);

                            // on disconnection try to authorise and use a new loadbalancer when possible
                            onConnectionDropped();
                            break;
                        case ProtocolException.EXPIRED_TOKEN:
                            Log.d(TAG, "KO on BIND (expired-token): " + result);
                            // Same order as the challenge-response path: close first, then start
                            // reconnecting.
                            closeConnection();

                            try {
                                RestServiceCaller.getInstance().authorize();

                                // try to reconnect
                                ensureReconnecting();
                            } catch (final Exception e) {
                                Log.d(TAG, "Exception on authorize on bind: " + e);
                                closeConnection();

                                sessionNotifier.notifyAuthenticationStateChanged(new AuthenticationEvent(AuthenticationEvent.Type.AUTHENTICATION_FAILED, null, e,
                                                true));
                            }

                            break;
                        default:
                            Log.d(TAG, "KO on BIND: " + result);
                            closeConnection();

                            sessionNotifier.notifyAuthenticationStateChanged(new AuthenticationEvent(AuthenticationEvent.Type.AUTHENTICATION_FAILED, null, result.getProtocolException(), true));
                            break;
                        }

                    } else {
                        Log.d(TAG, "NO PE on BIND! ");
                        closeConnection();

                        sessionNotifier.notifyAuthenticationStateChanged(new AuthenticationEvent(AuthenticationEvent.Type.AUTHENTICATION_FAILED, null));
                    }
                }
            }
        });

        enqueueAction(bindAction);

    }

    /**
     * pingInterval is read by the keep-alive thread without this lock; the field is volatile.
     */
    public synchronized void setPingInterval(final int pingInterval) {
        this.pingInterval = pingInterval;
    }

    /**
     * Clears and persists the stored server so the next openConnection asks the REST service for
     * one again.
     */
    private void forgetLoadbalancedServer() {
        clientSession.setProperty("server", null);
        // persist the client session properties
        clientSession.persist();
    }

    private void addAdditionalBindParameters(final Action bindAction) {
        checkPropertyAndAdd("e_capabilities", bindAction);
        checkPropertyAndAdd("e_phoneosname", bindAction);
        checkPropertyAndAdd("e_phoneosversion", bindAction);
        checkPropertyAndAdd("e_phonebrand", bindAction);
        checkPropertyAndAdd("e_phonemodel", bindAction);
        checkPropertyAndAdd("e_phoneuid", bindAction);
        checkPropertyAndAdd("e_origin", bindAction);
        checkPropertyAndAdd("e_useragent", bindAction);
        checkPropertyAndAdd("e_mcc", bindAction);
        checkPropertyAndAdd("e_mnc", bindAction);
        checkPropertyAndAdd("e_lang", bindAction);
    }

    /**
     * Absent properties are left out of the action. The cast assumes any stored value is a String.
     */
    private void checkPropertyAndAdd(final String name, final Action action) {
        String value = clientSession.getProperty(name);

        if (value != null) {
            action.setParameter(name, value);
        }
    }

    /**
     * The argument is ignored; this always returns the same mechanism unless a subclass overrides
     * it.
     */
    protected String selectAuthenticationMechanism(final String supportedMechanisms) {
        return "X-RALNEREX-PLATFORM";
    }

    public void closeConnection() {
        // always stop reconnecting when close connection called
        closeConnection(true);
    }

    /**
     * stopReconnect false is used by ReconnectThread: the reconnect loop keeps running and
     * unanswered normal actions are put back for resending.
     */
    void closeConnection(final boolean stopReconnect) {
        try {
            disconnecting = true;
            synchronized (connectivityLock) {
                // make sure the state get set correctly during closing connection: e.g. while reading from input
                // stream (when there is activity) the socket will be closed and execution will return to the
                // onConnectionDropped method
                try {
                    if (lineReader != null) {
                        lineReader.close(true);
                    }
                    ConnectionFactory.getInstance().openDefault().disconnect();
                } catch (final Exception e) {
                    Log.d(TAG, "Exception on closeConnection(): ignored!");
                }
                synchronized (sendActionThreadLock) {
                    if (sendActionThread != null) {
                        sendActionThread.stopSending();
                        sendActionThread = null;
                    }
                }
                synchronized (pingKeepAliveThreadLock) {
                    if (pingKeepAliveThread != null) {
                        pingKeepAliveThread.disactivate();
                        pingKeepAliveThread = null;
                    }
                }

                // stop any reconnecting
                if (stopReconnect) {
                    stopReconnecting();
                } else {
                    // Only on a reconnect are unanswered normal actions queued again.
                    // High-priority ones are dropped on every close because each openConnection
                    // builds new handshake and bind actions.
                    restoreNoResultActions();
                }
                removeHighPriorityActions();
            }
        } finally {
            disconnecting = false;
        }
        // Set after the disconnecting flag is cleared and outside connectivityLock.
        changeConnectionStatus(ConnectionStatus.DISCONNECTED);
    }

    synchronized private void setOutputStream(final OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    synchronized private OutputStream getOutputStream() {
        return outputStream;
    }

    /**
     * Empties the priority queue and drops high-priority actions from sentQueue and sentHashtable,
     * keeping the others in their original order.
     */
    private void removeHighPriorityActions() {
        synchronized (actionQueueLock) {
            // remove high priority actions
            priorityActionQueue.clear();
            Queue sentQueueWithoutHighPrio = new Queue();
            while (!sentQueue.isEmpty()) {
                Action action = (Action)sentQueue.remove();
                if (!action.isCompleted()) {
                    sentQueueWithoutHighPrio.add(action);
                } else {
                    sentHashtable.remove(action.getCorrelationId());
                }
            }
            sentQueue.clear();
            while (!sentQueueWithoutHighPrio.isEmpty()) {
                sentQueue.add(sentQueueWithoutHighPrio.remove());
            }
        }
    }

    /**
     * Throws IllegalStateException for an action missing required parameters, before anything is
     * queued. The notify wakes the sender thread.
     */
    public void enqueueAction(final Action action) {
        if (!action.hasRequiredParameters()) {
            throw new IllegalStateException("The given Action doesn't contain all required parameters: ["
                            + action.getAction() + "]");
        }
        synchronized (actionQueueLock) {
            if (action.isCompleted()) {
                priorityActionQueue.add(action);
            } else {
                actionQueue.add(action);
            }
            actionQueueLock.notifyAll();
        }
        synchronized (this) {
            // Each enqueued action restarts the reconnect give-up timer, so the six minutes count
            // from the last one.
            if (reconnectThread != null) {
                reconnectThread.resetStartTime();
            }
        }
    }

    /**
     * Only actionQueue and sentQueue are searched; an action waiting in priorityActionQueue stays
     * there.
     */
    public void removeActionFromQueue(final String correlationID) {
        synchronized (actionQueueLock) {
            // remove the action from the queues
            Action action = findActionWithID(actionQueue, correlationID);
            if (action != null) {
                actionQueue.remove(action);
            } else {
                action = findActionWithID(sentQueue, correlationID);
                if (action != null) {
                    sentQueue.remove(action);
                    sentHashtable.remove(action.getCorrelationId());
                }
            }
        }
    }

    /**
     * Hashtable rejects null keys, so a null id returns null instead of throwing.
     */
    public Action getSentActionByCorrelationID(final String correlationID) {
        return ((correlationID == null) ? null : (Action)sentHashtable.get(correlationID));
    }

    private Action findActionWithID(final Queue queue, final String correlationID) {
        for (final Enumeration e = queue.elements(); e.hasMoreElements();) {
            Action action = (Action)e.nextElement();
            if (action.getCorrelationId().equals(correlationID)) {
                return action;
            }
        }
        return null;
    }

    /**
     * Ignored during closeConnection. Otherwise it marks DISCONNECTING and starts a
     * ReconnectThread if none is running. The connection itself is closed later by that thread.
     */
    public void onConnectionDropped() {
        if (!disconnecting) {
            changeConnectionStatus(ConnectionStatus.DISCONNECTING);
            ensureReconnecting();
        }
    }

    /**
     * The message goes to the handler with its action attached when e_cid matches a sent action,
     * and without one otherwise. It is then answered with a PING for a keep-alive or an ACK for
     * anything else.
     */
    public void onMessage(final Message message) {
        final String correlationID = message.getParameter("e_cid");
        final Action action = findAction(correlationID);

        if (action != null) {
            message.setAction(action);
        }
        // handle the message
        clientMessageHandler.handleMessage(message);
        acknowledge(message.getType(), message.getProperty("time"));
    }

    /**
     * The current client's form of onMessage: the event goes to the router with its action
     * attached when its cid matches a sent action, and is acknowledged the same way.
     */
    public void onMessage(final Message2 message) {
        final Action action = findAction(message.getClientId());
        if (action != null) {
            message.setCallback(action);
        }
        router.accept(message);
        acknowledge(message.getType(), message.getMetadata("time"));
    }

    /**
     * Answers an event with a PING for a keep-alive or an ACK of its time for anything else.
     */
    private void acknowledge(final int type, final String time) {
        // now we need to send MSGSEQ
        if (type == MessageType.GENERAL_KEEP_ALIVE.type()) {
            Action pingAction = actionFactory.createAction(ActionType.ping, null);
            enqueueAction(pingAction);
        } else {
            boolean updated = false;
            synchronized (actionQueueLock) {
                // Consecutive ACKs are merged: if an unsent ACK is already last in the queue, only
                // its e_msgseq moves forward to this message's time.
                if (!actionQueue.isEmpty()) {
                    Action lastAction = (Action)actionQueue.tail();
                    if (lastAction.getType() == ActionType.ack) {
                        // update the tail of actionQueue instead of adding a new action.
                        lastAction.setParameter("e_msgseq", time);
                        updated = true;
                    }
                }
            }
            if (!updated) {
                final Action ackAction = actionFactory.createAction(ActionType.ack, null);
                ackAction.setParameter("e_msgseq", time);
                enqueueAction(ackAction);
            }
        }
    }

    /**
     * Results with no or unknown e_cid are dropped, including those for actions already evicted
     * from the 200-entry sent queue.
     */
    public void onResult(final Hashtable resultParameters) {
        final String correlationID = (String)resultParameters.get("e_cid");
        final Action action = findAction(correlationID);

        if (Log.isEnabled()) {
            Log.d(TAG, "onResult: " + action);
        }

        if (action != null) {
            handleActionResult(action, resultParameters);
        }
    }

    /**
     * The result-received flag is what restoreNoResultActions and verifySentQueue look at.
     * Clearing the handler afterwards makes a second result for the same action run nothing.
     */
    protected void handleActionResult(final Action action, Hashtable resultParameters) {
        action.markSent(true);

        final Result result = new Result(resultParameters, action);

        if (Log.isEnabled()) {
            Log.d(TAG, "handleActionResult: " + result);
        }

        if (action.getResultHandler() != null) {
            action.getResultHandler().handleResult(result);
            action.setResultHandler(null);
        }
        if (action.getCallback() != null) {
            action.getCallback().onResult(new ActionResult(resultParameters, action));
        }
    }

    public void onParameters(final Hashtable parameters) {
        onResult(parameters);
    }

    public void onError() {
        onConnectionDropped();
    }

    public void setMode(final int pingInterval) {
        setPingInterval(pingInterval);
    }

    public void enqueue(final Action action) {
        enqueueAction(action);
    }

    /**
     * Sets the server (host:port) the next connection opens.
     */
    public void setBaseUrl(final String server) {
        clientSession.setProperty("server", server);
    }

    public void connect(final boolean keepTrying) throws ProtocolException2, IOException {
        try {
            openConnection(keepTrying);
        } catch (ProtocolException pe) {
            throw ProtocolExceptions.create(pe.getErrorId(), pe.getErrorCode(), pe.getErrorType(), pe.getMessage(), null);
        }
    }

    /**
     * Active while a connection is open or being opened, or a reconnect is running.
     */
    public boolean isActive() {
        return getConnectionStatus() != ConnectionStatus.DISCONNECTED || isReconnecting();
    }

    public Action findPendingAction(final String correlationId) {
        return getSentActionByCorrelationID(correlationId);
    }

    public ConnectionStatus getStatus() {
        return getConnectionStatus();
    }

    public void reconnect() {
        openConnection();
    }

    public void disconnect() {
        closeConnection();
    }

    /**
     * Only sent actions can be matched; queued, unsent ones are not in sentHashtable.
     */
    private Action findAction(final String correlationID) {
        Action action = null;
        if (correlationID != null) {
            synchronized (actionQueueLock) {
                action = (Action)sentHashtable.get(correlationID);
            }
        }
        return action;
    }

    /**
     * Walks sentQueue from the tail back to the newest answered action. Unanswered normal actions
     * go back to the head of actionQueue, in their original order. E.g. sentQueue [A(answered), B,
     * C] leaves [A], and actionQueue starts with B, C.
     */
    private void restoreNoResultActions() {
        synchronized (actionQueueLock) {
            while (!sentQueue.isEmpty()) {
                Action a = (Action)sentQueue.removeTail();

                // we shouldn't have actions with no results received are the head of the queue
                // if so, stop proper order should be preserved.
                if (a.isSent()) {
                    // A was removed from the tail, so add() puts it back where it was.
                    sentQueue.add(a);
                    break;
                }

                // A sent time of 0 keeps verifySentQueue from timing the action out while it waits
                // to be resent.
                a.setTimestamp(0);
                sentHashtable.remove(a.getCorrelationId());

                // do not add back high prio actions because:
                // 1. they might be stale now and could mess up the queues as they move to the head on sent
                // 2. their latter reincarnations, if any, should take their place anyway
                if (!a.isCompleted()) {
                    actionQueue.addAtHead(a);
                }
            }
        }
    }

    protected Queue getActionQueue() {
        return actionQueue;
    }

    protected Queue getPriorityActionQueue() {
        return priorityActionQueue;
    }

    /**
     * A Thread which checks if a keep alive is needed, and sends one if this is the case.
     */
    private class PingKeepAliveThread extends Thread {
        /** The interval in milliseconds at which the queues will be checked for pending actions. */
        private static final int INTERVAL = 5000;

        /**
         * The time in milliseconds after which we can assume that a sent action is not getting a result.
         */
        private static final int TIMEOUT = 20000;

        /**
         * The time in milliseconds after which we can assume that the connection isn't idle anymore.
         */
        private static final int IDLE_TIMEOUT = 3000;

        /** The BaseCommunicator object of which this object is the member. */
        private final BaseCommunicator communicator = BaseCommunicator.this;

        /** One of the possible stops how the thread can be stopped. */
        private volatile boolean stopped = false;

        /** One of the possible stops how the thread can be stopped. */
        private volatile boolean active = true;

        /**
         * Constructor by default.
         */
        private PingKeepAliveThread() {
            // nothing
        }

        /**
         * The method which is spawned by the thread when it gets started.
         */
        public void run() {
            // Wakes every INTERVAL (5000 ms). If it is woken early, it waits only for the rest,
            // e.g. 3800 ms after a wake-up at 1200 ms.
            long lastWakeup = System.currentTimeMillis();
            while (isActive()) {
                long ct = 0;

                synchronized (this) {
                    while (active) {
                        ct = System.currentTimeMillis();
                        if (ct - lastWakeup >= INTERVAL) {
                            break;
                        }
                        final long l = INTERVAL - (ct - lastWakeup);
                        try {
                            wait(l);
                        } catch (final InterruptedException e) {
                            // nothing
                        }
                    }
                } // synced on 'this'

                lastWakeup = ct;
                if (isActive()) {
                    if (verifySentQueue()) {
                        if (communicator.getConnectionStatus() == ConnectionStatus.CONNECTED) {
                            // A ping is queued only when CONNECTED and nothing has been written
                            // for more than pingInterval ms.
                            if (System.currentTimeMillis() - lastActionSentTime > pingInterval) {
                                final Action pingAction = actionFactory.createAction(ActionType.ping, null);
                                communicator.enqueueAction(pingAction);
                            }
                        }
                    } else {
                        // Stops itself before reporting the drop; closeConnection later finds it
                        // finished and disactivate returns at once.
                        active = false;
                        communicator.onConnectionDropped();
                    }
                }
            }

            synchronized (this) {
                stopped = true;
                notifyAll();
            } // synced on 'this'
        }

        /**
         * Method for checking the timestamp of the actions stored in the sent queue.
         *
         * @return True, if none of the actions have timed-out, false otherwise.
         */
        private boolean verifySentQueue() {
            // Scans sentQueue from the oldest entry and stops at the first one that has a result.
            synchronized (communicator.actionQueueLock) { // synced on 'actionQueueLock'
                final long ct = System.currentTimeMillis();
                for (final Enumeration e = communicator.sentQueue.elements(); e.hasMoreElements();) {
                    final Action action = (Action)e.nextElement();

                    if (action.isSent()) {
                        break;
                    }

                    // A sent time of 0 means not yet sent or put back. An action counts as timed
                    // out after 20000 ms without a result, but only if no line has been read for
                    // 3000 ms.
                    if (action.getTimestamp() != 0 && ct - action.getTimestamp() > TIMEOUT) {
                        if (System.currentTimeMillis() - lineReader.getLastActivity() > IDLE_TIMEOUT) {
                            return false;
                        }
                        // when there is still data coming in, do not treat as an error yet (could be happening on slow
                        // connections)
                    }
                }
            } // synced on 'actionQueueLock'

            return true;
        }

        /**
         * Method for checking if the keep alive thread is active.
         *
         * @return True if active, false otherwise.
         */
        synchronized public boolean isActive() {
            return active;
        }

        /**
         * Method which will make this thread inactive and as soon it is not actively waiting anymore, it will return.
         */
        public void disactivate() {
            // Blocks until run has finished, so it must not be called from this thread itself.
            synchronized (this) {
                active = false;
                notifyAll();
                while (!stopped) {
                    try {
                        wait();
                    } catch (final InterruptedException e) {
                        // nothing
                    }
                }
            } // synced on 'this'
        }
    }

    /**
     * Class which inherits from the Thread class and in charge of sending the actions in the action queue.
     */
    private final class SendActionThread extends Thread {
        /** The time in milliseconds the thread will sleep when an exception occurs whilst trying to send an action. */
        private static final int SLEEPTIME = 2000;

        /** The BaseCommunicator object of which this object is the member. */
        private final BaseCommunicator communicator = BaseCommunicator.this;

        /** One of the possible stops how the thread can be stopped. */
        private volatile boolean stopped = false;

        /** One of the possible stops how the thread can be stopped. */
        private volatile boolean active = true;

        /**
         * Constructor by default.
         */
        private SendActionThread() {
            // nothing
        }

        /**
         * The method which is spawned by the SendActionThread object when it gets started.
         */
        public void run() {
            boolean success;
            while (isSendingActive()) {
                success = false;

                Action activeAction = null;
                synchronized (communicator.actionQueueLock) { // synced on 'actionQueueLock'
                    // Sleeps until an action is queued or stopSending clears active; enqueueAction
                    // and stopSending both notify on this lock.
                    while (communicator.actionQueue.isEmpty() && communicator.priorityActionQueue.isEmpty() && active) {
                        try {
                            communicator.actionQueueLock.wait();
                        } catch (final InterruptedException e) {
                            // nothing
                        }
                    }

                    if (active) {
                        // Priority actions always go first; normal ones are taken only when the
                        // priority queue is empty.
                        if (!communicator.priorityActionQueue.isEmpty()) {
                            activeAction = (Action)communicator.priorityActionQueue.remove();
                        } else {
                            activeAction = (Action)communicator.actionQueue.remove();
                        }
                        // Added to the sent queue before writing, so a result that arrives right
                        // away finds the action in sentHashtable.
                        addToSentQueue(activeAction);
                    }
                } // synced on 'actionQueueLock'

                if (active) {
                    success = sendActionToBackend(activeAction);
                    final long ct = System.currentTimeMillis();
                    // Set even on failure. The failure branch resets it to 0 when it puts the
                    // action back.
                    activeAction.setTimestamp(ct);
                    lastActionSentTime = ct; // keep last action sent time
                }

                // something went wrong!
                if (!success) {
                    // we may end up here when we are in CONNECTING or AUTHENTICATING state where:
                    // an authentication/handshake/bind action has been sent
                    // we have not yet got the response SUCCESFUL/FAILED
                    // the connection is dropped: reconnect
                    // the retry attempt sends the same action again without having
                    // received the previous response (which actually can be a delayed response)

                    // so restore this action to the queue
                    // non auth/bind type of actions will only be allowed in CONNECTED state.
                    if (activeAction != null) {
                        synchronized (communicator.actionQueueLock) {
                            // If closeConnection has already removed or re-queued the action, it
                            // is no longer the tail, and it is not queued a second time.
                            if (!sentQueue.isEmpty() && sentQueue.tail() == activeAction) {
                                // only do this when the action is still in the sentQueue
                                // the response could come in while
                                // we are waiting for the actionQueueLock, that will remove the
                                // action from the sentQueue
                                activeAction.setTimestamp(0);
                                sentQueue.removeTail(); // we can do a tail() here
                                // because at the time of sending an action,
                                // the last element from sentQueue
                                // is always the active action itself
                                sentHashtable.remove(activeAction.getCorrelationId());
                                // we need to add back the active action to the
                                // actionqueue so that it can be sent when
                                // connection is up again
                                if (activeAction.isCompleted()) {
                                    priorityActionQueue.addAtHead(activeAction);
                                } else {
                                    actionQueue.addAtHead(activeAction);
                                }
                            }
                        }
                    }
                    if (active) {
                        // this is to make sure we will not hit the caboose and flood the network
                        // (i.e. keep sending state changers);
                        ConnectionStatus cs = communicator.getConnectionStatus();
                        // Waits SLEEPTIME (2000 ms) after a failure, except for normal actions
                        // while CONNECTING or AUTHENTICATING.
                        if ((cs != ConnectionStatus.AUTHENTICATING && cs != ConnectionStatus.CONNECTING)
                                        || activeAction.isCompleted()) {
                            try {
                                Thread.sleep(SLEEPTIME);
                            } catch (final InterruptedException e) {
                                // nothing
                            }
                        }
                    }
                }
            }

            synchronized (this) {
                stopped = true;
                notifyAll();
            } // synced on 'this'
        }

        /**
         * Method for checking if the sending thread is active.
         *
         * @return True if active, false otherwise.
         */
        synchronized public boolean isSendingActive() {
            return active;
        }

        /** Method which will stop the sending thread, after this method returns, the thread is stopped. */
        public void stopSending() {
            // Blocks until run has finished, so it must not be called from the sending thread
            // itself.
            synchronized (this) {
                active = false;
            } // synced on 'this'

            // The notify wakes run if it is waiting for an action, so it sees active as false and
            // exits.
            synchronized (communicator.actionQueueLock) { // synced on 'actionQueueLock'
                // resume the current action
                communicator.actionQueueLock.notifyAll();
            } // synced on 'actionQueueLock'

            synchronized (this) {
                while (!stopped) {
                    try {
                        wait();
                    } catch (final InterruptedException e) {
                        // nothing
                    }
                }
            } // synced on 'this'
        }

        /**
         * Method to add an action to the sent queue.
         *
         * @param action The action to add to the sent queue.
         */
        private void addToSentQueue(final Action action) {
            communicator.sentQueue.add(action);
            communicator.sentHashtable.put(action.getCorrelationId(), action);
            // Holds at most SENT_QUEUE_MAX_SIZE (200) entries: the 201st drops the oldest from
            // both the queue and the hashtable, so later results for it are ignored.
            if (communicator.sentQueue.size() > SENT_QUEUE_MAX_SIZE) {
                final Action oldAction = (Action)communicator.sentQueue.remove();
                communicator.sentHashtable.remove(oldAction.getCorrelationId());
            }
        }

        /**
         * Method which will write an action to the output stream
         *
         * @param action The action which should be sent.
         * @return Returns true if the action has been send succesfully, false otherwise.
         */
        private boolean sendActionToBackend(final Action action) {
            boolean success = true;
            // Writes only when CONNECTED, or when AUTHENTICATING for high-priority actions;
            // otherwise it reports failure without touching the stream.
            if (communicator.getConnectionStatus() == ConnectionStatus.CONNECTED
                            || (communicator.getConnectionStatus() == ConnectionStatus.AUTHENTICATING && action.isCompleted())) {
                try {
                    OutputStream os = getOutputStream();
                    action.writeTo(os);
                    // One action per line; the newline ends each action on the stream.
                    os.write("\n".getBytes());
                    os.flush();
                } catch (final Exception e) {
                    Log.e(TAG, "Error on sendingActionToBackend", e);
                    success = false;
                    // A write failure is reported as a dropped connection, which starts
                    // reconnecting.
                    communicator.onConnectionDropped();
                }
            } else {
                success = false;
            }

            return success;
        }
    }

    /**
     * Thread which controls the reconnecting mechanism.
     */
    final private class ReconnectThread extends Thread {
        // 6 minutes to be alive
        private static final int TIMEOUT = 360000;

        // attempts at the same location before a new location is fetched
        // 2 seconds sleep between attempts
        private static final int MAX_FAILURE_BEFORE_TRY_NEW_LOCATION = 5;

        /**
         * Counts attempts at the current server; reset each time the server is forgotten.
         */
        private int attempts = 0;

        private long startTime;

        private final BaseCommunicator communicator = BaseCommunicator.this;

        public ReconnectThread() {
            startTime = System.currentTimeMillis();
        }

        synchronized public void resetStartTime() {
            startTime = System.currentTimeMillis();
        }

        synchronized private long getStartTime() {
            return startTime;
        }

        public void run() {
            // Loops only while this communicator still wants to reconnect and the status is
            // DISCONNECTED or DISCONNECTING. A successful openConnection moves the status to
            // AUTHENTICATING, which ends the loop.
            while (communicator.isReconnecting()
                            && (ConnectionStatus.DISCONNECTED.equals(communicator.getConnectionStatus()) ||
                                            ConnectionStatus.DISCONNECTING.equals(communicator.getConnectionStatus()))) {
                // Brings the status back to DISCONNECTED so openConnection will act, and puts
                // unanswered actions back without stopping the reconnect.
                communicator.closeConnection(false);
                // try reconnecting
                // when exception happens, we'll reconnect forever so to avoid flooding the network
                // we sleep at least 2 seconds for every attempt and only give up after 6 minutes of inactivity
                if (System.currentTimeMillis() - getStartTime() > TIMEOUT) {
                    // give up
                    break;
                }

                // Post-increment: the checks see 0 to 5 and pass, so the seventh attempt forgets
                // the stored server and the count starts again.
                if (attempts++ > MAX_FAILURE_BEFORE_TRY_NEW_LOCATION) {
                    if (clientSession.getProperty("server") != null) {
                        // forget current loadbalancer and get a new location
                        forgetLoadbalancedServer();
                    }
                    attempts = 0;
                }

                try {
                    // At least 2000 ms between attempts.
                    Thread.sleep(2000);
                } catch (final InterruptedException e) {
                    // ignored
                }

                // Failures are not thrown here; openConnection(true) reports them through
                // onConnectionDropped, and the loop tries again.
                communicator.openConnection();
            }

            synchronized (communicator) { // synced on 'communicator'
                // Cleared on exit so a later ensureReconnecting can start a new thread.
                communicator.reconnectThread = null;
            } // synced on 'communicator'
        }

    }
}
