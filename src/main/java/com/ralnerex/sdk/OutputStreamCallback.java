package com.ralnerex.sdk;

/**
 * This is the callback that will be notified when a message
 * arrives.
 * 
 */
public interface OutputStreamCallback {
    /**
     * This method is called when a message was received
     * from an external source.
     *
     * @param message the received message
     */
    void accept(Message2 message);
}
