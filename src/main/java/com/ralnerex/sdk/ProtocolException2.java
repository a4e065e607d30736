/*
 * An unchecked protocol error carrying a numeric id, an error code, an error type and a message.
 * It also holds either a parameter table or a root-cause object, and getParameter reads values
 * from whichever is present. ProtocolExceptions builds instances through the package-private
 * constructor. The private constructors fill in a default message of the form type + " Error: " +
 * code.
 */
package com.ralnerex.sdk;

import java.util.Hashtable;

import com.ralnerex.sdk.network.RestfulResult;
import com.ralnerex.util.JsonMap;

/**
 * Protocol error with its id, code, type and parameters
 */
public final class ProtocolException2 extends SdkException {

    private final int errorId;
    private final String errorCode;
    private final String errorType;
    private final Hashtable parameters;
    /**
     * Held as Object. getParameter understands a RestfulResult, a JsonMap or a Message2 here, and
     * returns null for any other type.
     */
    private final Object rootCause;

    private ProtocolException2( final int errorId, final String errorCode, final String errorType, final String sMessage ){
        this(errorId, errorCode, errorType, sMessage, null, null);
    }

    private ProtocolException2( final int errorId, final String errorCode, final String errorType, final Object rootCause ){
        // With type auth and code 401, the message becomes "auth Error: 401". The root cause is
        // kept and parameters are left null.
        this(errorId, errorCode, errorType, errorType + " Error: " + errorCode, rootCause, null);
    }

    private ProtocolException2( final int errorId, final String errorCode, final String errorType, final Hashtable parameters){
        // Builds the same default message as the constructor above, but keeps parameters and no
        // root cause.
        this(errorId, errorCode, errorType, errorType + " Error: " + errorCode, null, parameters);
    }

    /**
     * rootCause is kept apart from getCause(), which stays null here. It only feeds getParameter
     * and toString.
     */
    ProtocolException2( final int errorId, final String errorCode, final String errorType, final String sMessage, final Object rootCause, final Hashtable parameters){
        super(sMessage);
        this.errorId = errorId;
        this.errorCode = errorCode;
        this.errorType = errorType;
        this.rootCause = rootCause;
        this.parameters = parameters;
    }


    public final int getErrorId(){
        return this.errorId;
    }

    public final String getErrorCode() {
        return errorCode;
    }

    public final String getErrorType() {
        return errorType;
    }

    /**
     * Explicit parameters take precedence over rootCause. A non-String parameter value makes the
     * cast throw. Returns null when neither source is present.
     */
    public final String getParameter(final String key){
        if(parameters != null){
            return (String)parameters.get(key);
        }else if(rootCause instanceof RestfulResult){
            return ((RestfulResult)rootCause).getValue(key);
        }else if(rootCause instanceof JsonMap){
            return ((JsonMap)rootCause).getString(key);
        }else if(rootCause instanceof Message2){
            return ((Message2)rootCause).getParameter(key);
        }else{
            return null;
        }
    }

    @Override
    public final java.lang.String toString() {
        // Lists every field except the message, and prints null for an absent parameter table or
        // root cause.
        return "ProtocolException [errorId=" + errorId + ", errorCode=" + errorCode
                + ", errorType=" + errorType + ", parameters=" + parameters
                + ", rootCause=" + rootCause + "]";
    }

}
