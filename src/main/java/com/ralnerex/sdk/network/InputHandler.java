package com.ralnerex.sdk.network;

import com.ralnerex.sdk.Message;

import java.util.Hashtable;

/**
 * Defines an interface for handling social network input data.
 * The implementation class is wrapped to the data factory.
 *
 */
public interface InputHandler {

    /**
    * Will handle a incoming message.
    *
    * @param message a reference to the received message
    */
    public void onMessage(Message message);

    /**
     * Will handle a error, closes or reset the connection and notify clients.
     *
     */
    public void onConnectionDropped();

    /**
     * Will handle a result, reset backoff and notify clients.
     *
     * @param attributes are the result attributes
     */
    void onResult(Hashtable attributes);
}
