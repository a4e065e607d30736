/*
 * Parse failure that keeps the line that could not be parsed. Each constructor stores that line
 * and passes any detail text and cause on to SdkException.
 */
package com.ralnerex.sdk;

/**
 * Exception thrown by parse to indicate a message protocol violation
 */

final public class MessageParseException extends SdkException {

    private final String rawMessage;

    public MessageParseException(String message) {
        rawMessage = message;
    }

    public MessageParseException(String message, Throwable ex) {
        super(ex);
        rawMessage = message;
    }

    public MessageParseException(String message, String msg) {
        super(msg);
        rawMessage = message;
    }

    public MessageParseException(String message, String msg, Throwable ex) {
        super(msg, ex);
        rawMessage = message;
    }
}
