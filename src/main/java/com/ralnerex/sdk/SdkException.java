/*
 * An unchecked base exception with its own cause field, which getCause returns. The message-only
 * and no-argument constructors leave that cause null, so getCause then returns null.
 */
package com.ralnerex.sdk;

/**
 * General Sdk exception
 */
public class SdkException extends RuntimeException {

    private Throwable rootCause;

    public SdkException() {
    }

    public SdkException(final String sMessage) {
        super(sMessage);
    }

    public SdkException(final String sMessage, final Throwable rootCause) {
        this(sMessage);
        this.rootCause = rootCause;
    }

    public SdkException(final Throwable rootCause) {
        this.rootCause = rootCause;
    }

    @Override
    public Throwable getCause() {
        return rootCause;
    }

}
