/*
 * Exception that carries a numeric error code, readable through getCode.
 */
package com.ralnerex.sdk;

final public class ErrorCodeException extends SdkException {

    private final int code;

    public ErrorCodeException(int code) {
        this.code = code;
    }

    public final int getCode() {
        return this.code;
    }

}
