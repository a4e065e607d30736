/*
 * Turns three kinds of error reply into a ProtocolException2: a results Hashtable with e_-prefixed
 * keys, a RestfulResult, and a Message2. Each path reads the type, code and id, parses the id to
 * an int with 0 as the fallback, and uses the reply's own message when present, else type + "
 * Error: " + code. The results table is stored as parameters; the other two sources become the
 * root cause.
 */
package com.ralnerex.sdk;

import java.util.Hashtable;

import com.ralnerex.sdk.network.RestfulResult;

/**
 * Util class to create ProtocolException2 objects.
 */
public final class ProtocolExceptions {
    private ProtocolExceptions() {
    }

    public static ProtocolException2 fromResults(final Hashtable results) {
        // String.valueOf turns a missing key into the text "null". So with type auth and no
        // e_errorcode, the message is "auth Error: null".
        final String errorType = String.valueOf(results.get("e_errortype"));
        final String errorCode = String.valueOf(results.get("e_errorcode"));
        final String errorId = String.valueOf(results.get("e_errorid"));

        int errorIdInt = 0;
        try {
            // A missing id arrives here as the text "null"; like "abc", it fails to parse and
            // leaves 0, while "42" gives 42.
            errorIdInt = Integer.parseInt(errorId);
        } catch (Exception ex) {
            // keeps 0 when the id is not a number
        }

        final Object errorMsg = results.get("e_errormessage");

        if (errorMsg == null) {
            // results is a Hashtable, so the public create overload is chosen and the table
            // becomes the parameters, not the root cause.
            return create(errorIdInt, errorCode, errorType, errorType + " Error: " + errorCode, results);
        } else {
            return create(errorIdInt, errorCode, errorType, String.valueOf(errorMsg), results);
        }
    }

    public static ProtocolException2 fromResponse(final RestfulResult response) {
        // When hasError reports errorParameters, the id is looked up under the nested key
        // errorParameters:errorId instead of errorId.
        final String errorIdKey = !response.hasError("errorParameters") ? "errorId" : "errorParameters:errorId";
        final String errorType = response.getValue("errorType");
        final String errorCode = response.getValue("errorCode");
        final String errorId = response.getValue(errorIdKey);

        int errorIdInt = 0;
        try {
            errorIdInt = Integer.parseInt(errorId);
        } catch (Exception ex) {
            // keeps 0 when the id is not a number
        }

        final String errorMsg = response.getValue("errorMessage");

        if (errorMsg == null) {
            // The Object-taking overload builds the default message and keeps response as the root
            // cause.
            return create(errorIdInt, errorCode, errorType, response);
        } else {
            return create(errorIdInt, errorCode, errorType, errorMsg, response);
        }
    }

    public static ProtocolException2 fromMessage(final Message2 message) {
        final String errorType = message.getParameter("errorType");
        final String errorCode = message.getParameter("errorCode");
        final String errorId = message.getParameter("errorId");

        int errorIdInt = 0;
        try {
            errorIdInt = Integer.parseInt(errorId);
        } catch (Exception ex) {
            // keeps 0 when the id is not a number
        }

        final String errorMsg = message.getParameter("errorMessage");

        if (errorMsg == null) {
            return create(errorIdInt, errorCode, errorType, message);
        } else {
            return create(errorIdInt, errorCode, errorType, errorMsg, message);
        }
    }

    private static ProtocolException2 create(int errorId, String errorCode, String errorType, Object rootCause) {
        return create(errorId, errorCode, errorType, errorType + " Error: " + errorCode, rootCause);
    }

    private static ProtocolException2 create(int errorId, String errorCode, String errorType, String sMessage, Object rootCause) {
        return new ProtocolException2(errorId, errorCode, errorType, sMessage, rootCause, null);
    }

    public static ProtocolException2 create(int errorId, String errorCode, String errorType, String sMessage, Hashtable parameters) {
        return new ProtocolException2(errorId, errorCode, errorType, sMessage, null, parameters);
    }
}
