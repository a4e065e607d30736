package com.ralnerex.sdk;

import com.ralnerex.util.Log;

import java.util.Hashtable;

/**
 * An implementation of the {@link MessageHandler} interface that handles
 * incoming messages from the server.
 * 
 */
public class ClientMessageHandler implements MessageHandler {

	/** The log tag. */
	private static final String TAG = "ClientMessageHandler";

	/** The client. */
	private Client client;

	/** The fallback message handler for unknown messages. */
	private MessageHandler unknownMessageHandler;

	/** The message handlers. */
	private final Hashtable messageHandlers;

	/**
	 * Constructs a new ClientMessageHandler.
	 */
	public ClientMessageHandler() {
		messageHandlers = new Hashtable();
	}

	/**
	 * Sets the client.
	 * 
	 * @param client
	 *		The client to set.
	 */
	public void setClient(final Client client) {
		this.client = client;
	}

	/**
	 * Handles a message.
	 * 
	 * @param message The message to handle.
	 * @see MessageHandler#handleMessage(Message)
	 */
	public void handleMessage(final Message message) {
		Log.d(TAG, "message: " + message);
		// Keys are Integer-wrapped message types, matching the keys stored by setMessageHandler.
		final MessageHandler mh = (MessageHandler) messageHandlers.get(new Integer(message.getType()));
		if (mh != null) {
			mh.handleMessage(message);
		} else if (unknownMessageHandler != null) {
			// A message with no handler for its type and no fallback handler is dropped without
			// any error.
			unknownMessageHandler.handleMessage(message);
		}
	}

	/**
	 * @param unknownHandler
	 *		The unknownMessageHandler to set
	 */
	public void setUnknownMessageHandler(final MessageHandler unknownHandler) {
		this.unknownMessageHandler = unknownHandler;
	}

	/**
	 * Sets the message handler.
	 * 
	 * @param type
	 *		The type of this message. As defined in the ClientMessage class.
	 * @param messageHandler
	 *		The new MessageHandler.
	 */
	public void setMessageHandler(final int type, final MessageHandler messageHandler) {
		// Replaces any handler already registered for this type; Hashtable rejects a null handler
		// with NullPointerException.
		messageHandlers.put(new Integer(type), messageHandler);
	}

	/**
	 * Handles any protocol exceptions generated during the Client connection
	 * operations.
	 * <p>
	 * This callback can be used to prevent automatic connection failure in
	 * the event of a protocol failure, for example, if a Client's credentials 
	 * are no longer valid.
	 * </p>
	 * @param pe
	 *		the protocol exception.
	 */
	public void handleProtocolException(final ProtocolException pe) {
		// Does nothing when no client is set, pe is null, or the client has no error listener.
		if (client != null && pe != null && client.getListener() != null) {
			client.getListener().accept(ProtocolExceptions.create(pe.getErrorId(), pe.getErrorCode(), pe.getErrorType(), pe.getMessage(), null));
		}
	}
}
