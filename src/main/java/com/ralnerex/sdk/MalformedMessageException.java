package com.ralnerex.sdk;

/**
 * When a message sent by the server is not in the correct format, for example
 * if it does not include the required parameter and value combinations, then
 * a MalformedMessageException is thrown.
 * 
 */
public class MalformedMessageException extends SdkException {

	/**
	 * The erroneous server message data.
	 */
	private final String inputString;

	
	/**
	 * Constructor.
	 * 
	 * @param msgData the msgData from the server.
	 */
	public MalformedMessageException(final String msgData) {
		super();
		// The raw server data is kept apart from the exception message so that getInputString can
		// return it.
		this.inputString = msgData;
	}

	/**
	 * Constructor.
	 * 
	 * @param msgData the msgData from the server.
	 * @param message a message describing the error.
	 */
	public MalformedMessageException(final String msgData, final String message) {
		super(message);
		this.inputString = msgData;
	}

	/**
	 * Constructor.
	 * 
	 * @param msgData the msgData from the server.
	 * @param message a message describing the error.
	 * @param cause the cause of the error, if known, or null.
	 */
	public MalformedMessageException(final String msgData, final String message, final Throwable cause) {
		super(message, cause);
		this.inputString = msgData;
	}

	/**
	 * Constructor.
	 * 
	 * @param msgData the msgData from the server.
	 * @param cause the cause of the error, if known, or null.
	 */
	public MalformedMessageException(final String msgData, final Throwable cause) {
		super(cause);
		this.inputString = msgData;
	}

	/**
	 * Gets the message data from the server.
	 * 
	 * @return the message data.
	 */
	public String getInputString() {
		// Null when the exception was constructed with null message data.
		return inputString;
	}
}
