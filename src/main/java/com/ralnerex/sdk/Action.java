package com.ralnerex.sdk;

import com.ralnerex.util.ByteUtils;
import com.ralnerex.util.Digest;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * This class holds the data of an action, which an application
 * can send to the service to perform actions against the
 * server.
 * 
 */
public final class Action {
    /** The type of the action */
    private final ActionType type;
    /** Internal indicator for an encrypted expression */
    private final boolean encrypted;
    /** Indicates whether the action has a matching result returned yet */
    private boolean completed;
    /** This flag allows for marking this action as "sent to the server".
     * This flag is necessary to avoid sending duplicate actions.
     */
    private boolean sent = false;
    /** The parameters of the action as name/value pairs */
    private final Hashtable parameters;
    /** The callback for the action to know, whom it can invoke
     * if it receives a result message to pass it to.
     */
    private ResultCallback callback;
    /** The handler of the earlier client's form, told the {@link Result} of the action. */
    private ResultHandler resultHandler;
    /** The correlation id used to match a response against a action. */
    private final String correlationId;

    /** The id counter that increments for each generated id. */
    private static long idCounter = 0;

    /** The timestamp of the action */
    private long timestamp = 0;

    /*
     * The action constructors.
     */

    /**
     * This constructor takes an {@link ActionType} with parameter list and
     * creates an instance of the {@link Action} class.
     *
     * @param typ the action's type.
     * @param params the necessary parameters.
     */
    public Action(final ActionType typ, final Hashtable params) {
        this(typ, params, false);
    }

    public Action(final ActionType typ, final Hashtable params, boolean enc) {
        if (typ == null) {
            throw new IllegalArgumentException("type cannot be null");
        }

        // A given table is used as is, not copied, so the caller's table also receives e_action
        // and e_cid.
        this.parameters = (params != null) ? params : new Hashtable();
        this.type = typ;
        this.encrypted = enc;
        this.completed = false;

        // add the action name into the parameter list
        parameters.put("e_action", typ.getName());

        // setup a correlation id if none is present
        String cid = (String) parameters.get("e_cid");
        // A caller-supplied e_cid is kept, so a new action can reuse an earlier id. Otherwise a
        // fresh one is generated.
        if (cid == null) {
            cid = generateId();
        }
        this.correlationId = cid;
        parameters.put("e_cid", correlationId);
    }

    /**
     * This constructor takes an {@link ActionType} and creates an
     * instance of the {@link Action} class.
     *
     * @param typ the action's type.
     */
    public Action(final ActionType typ) {
        this(typ, null);
    }

    /**
     * Generates a new identifier for a correlation id for actions.
     *
     * @return a new identifier string
     */
    public static String generateId() {
        // The form is Digest.randomToken(), a dash and the counter. For example, the first call ends in
        // "-0" and the next in "-1".
        return Digest.randomToken()+"-"+(idCounter++);
    }

    /**
     * Checks if all required parameters of the {@link ActionType} specified
     * are set in this action. Returns immediately if one parameter is
     * not found.
     *
     * @return true if all are set, otherwise false
     */
    public final boolean hasRequiredParameters() {
        boolean res = true;
        for (Enumeration e = type.getParameterNames(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            // Only the presence of each name is checked, not its value.
            if (!parameters.containsKey(name)) {
                res = false;
                break;
            }
        }
        return res;
    }

    /**
     * Returns the {@link ActionType} object for this action.
     * The method is synchronized, because several threads can access
     * an action object.
     *
     * @return the {@link ActionType} object
     */
    public final synchronized ActionType getType() {
        return type;
    }


    /**
     * Returns the name of the {@link ActionType} defined in this action.
     * The method is synchronized, because several threads can access an
     * action object.
     *
     * @return the name of the action type
     */
    public final synchronized String getAction() {
        return type.getName();
    }

    /**
     * Marks the action as completed by setting the completed flag.
     *
     * @param value ignored; the flag is always set to true
     */
    public final synchronized void markCompleted(boolean value) {
        // Once set, no method clears it.
        this.completed = true;
    }

    /**
     * Checks, if the action is marked as completed.
     *
     * @return true, if the action is marked as completed, otherwise false
     */
    public final synchronized boolean isCompleted() {
        return completed;
    }

    /**
     * Returns the correlation id used to identify results to actions.
     *
     * @return the correlation id
     */
    public final synchronized String getCorrelationId() {
        return correlationId;
    }


    /**
     * Returns the value for a parameter, or null if not set.
     *
     * @param name the name of the parameter
     * @return the value or null
     */
    public final Object getParameter(final String name) {
        return parameters.get(name);
    }

    /**
     * Sets a value for a parameter. This replaces the value if
     * the parameter is already set. Neither the name nor the value may
     * be null, and the "e_action" parameter cannot be changed.
     *
     * @param name the name of the parameter
     * @param value the parameter's value
     */
    public final void setParameter(String name, String value) {
        if (name == null) {
            throw new IllegalArgumentException("name cannot be null");
        }
        // Hashtable rejects null values anyway; this check gives a message naming the parameter.
        if (value == null) {
            throw new IllegalArgumentException("value cannot be null (name="+ name +")");
        }
        if ("e_action".equals(name)) {
            throw new IllegalArgumentException("not allowed to change the type of the action");
        }
        // This method is not synchronized on the action; it relies on Hashtable's own synchronized
        // methods.
        parameters.put(name, value);
    }

    /**
     * Gets the result callback for this action.
     *
     * @return the result callback
     */
    public final synchronized ResultCallback getCallback() {
        return callback;
    }

    /**
     * Sets the result callback for this action.
     *
     * @param callback the result callback
     */
    public final synchronized void setCallback(final ResultCallback callback) {
        this.callback = callback;
    }

    public final synchronized ResultHandler getResultHandler() {
        return resultHandler;
    }

    public final synchronized void setResultHandler(final ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    /**
     * Receives the result of an action in the earlier client's form.
     */
    public interface ResultHandler {
        void handleResult(Result result);
    }

    /**
     * Transforms the action into textual representation for transport.
     *
     * @param out the OutputStream to user for the transformation
     * @throws IOException in case of write problems
     */
    public final void writeTo(final OutputStream out) throws IOException {
        final StringBuffer sb = new StringBuffer();
        for (Iterator it = parameters.keySet().iterator(); it.hasNext();) {
            final String key = (String) it.next();
            // Each entry becomes key=value; and only the value is encoded. String.valueOf is
            // applied first, so non-String values from the constructor table are written through
            // toString. Entry order follows the Hashtable and is not fixed.
            sb.append(key).append("=").append(ByteUtils.urlEncode(String.valueOf(parameters.get(key)))).append(";");
        }
        out.write(ByteUtils.encodeString(sb.toString()));
    }

    @Override
    public final String toString() {
        StringBuffer out = new StringBuffer();
        // Prints every parameter value in plain form, unlike writeTo, which encodes them.
        out.append("Action[").append(type.getName()).append("] Parameters: ");
        for (Iterator it = parameters.keySet().iterator(); it.hasNext(); ) {
            Object key = it.next();
            out.append(key).append(": ").append(parameters.get(key)).append("; ");
        }
        return out.toString();
    }

    public final synchronized void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public final synchronized long getTimestamp() {
        return timestamp;
    }

    /**
     * Marks the action as sent.
     *
     * @param value ignored; the flag is always set to true
     */
    public final synchronized void markSent(boolean value) {
        // No method resets it, so once marked the action stays sent.
        sent = true;
    }

    /**
     * Checks if the action was marked as sent.
     *
     * @return true if the action was marked as sent
     */
    public final synchronized boolean isSent() {
        return sent;
    }
}
