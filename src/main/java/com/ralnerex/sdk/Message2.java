/*
 * Holds one message: an integer type, a push flag, a callback action, and string parameters and
 * metadata kept in two separate Hashtables. The metadata table is package-visible so MessageParser
 * can fill in the time, account and network entries. Parameters are set through putParameter, and
 * getClientId reads the "cid" parameter.
 */
package com.ralnerex.sdk;

import java.util.Hashtable;
import java.util.Iterator;

public final class Message2 {

    private final int type;
    final Hashtable metadata;

    private final Hashtable parameters;
    private final boolean push;

    private Action callback;

    protected Message2(int type, boolean isPush) {
        this.type = type;
        this.push = isPush;
        this.metadata = new Hashtable();
        this.parameters = new Hashtable();
    }

    public final boolean isPush() {
        return push;
    }

    public final void setCallback(Action callback) {
        this.callback = callback;
    }

    /**
     * Returns the live table, so changes made through it show up in this message.
     */
    public final Hashtable getParameters() {
        return this.parameters;
    }

    public final int getType() {
        return this.type;
    }

    /**
     * Puts a key-value pair into this message
     */
    public final void putParameter(String key, String value) {
        // Hashtable rejects null keys and values, so either one being null throws
        // NullPointerException.
        parameters.put(key, value);
    }

    /**
     * Return parameter by name from the message.
     *
     * @return The named parameter's value.
     */
    public final String getParameter(String name) {
        return (String) parameters.get(name);
    }

    public final String getMetadata(String name) {
        return (String) metadata.get(name);
    }

    /**
     * Returns client id (if any) or <code>null</code> otherwise.
     */
    public final String getClientId() {
        return (String) parameters.get("cid");
    }

    /**
     * Metadata and the callback are left out of the text, and parameters appear in the Hashtable's
     * iteration order.
     */
    public final String toString() {
        StringBuffer sb = new StringBuffer();
        if (push) {
            sb.append("Push");
        }
        sb.append("Message[").append(type);
        sb.append("]) Parameters:");
        Iterator keys = parameters.keySet().iterator();
        while (keys.hasNext()) {
            Object key = keys.next();
            sb.append(key).append(": ").append(parameters.get(key)).append("; ");
        }

        return sb.toString();
    }
}
