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
    private final Object rootCause2;

    private ProtocolException2( final int errorId, final String errorCode, final String errorType, final String sMessage ){
        this(errorId, errorCode, errorType, sMessage, null, null);
    }

    /**
     * The shorter constructors build the message as type + " Error: " + code. For example, type
     * "auth" and code "42" give "auth Error: 42"; a null type prints as "null".
     */
    private ProtocolException2( final int errorId, final String errorCode, final String errorType, final Object rootCause2 ){
        this(errorId, errorCode, errorType, errorType + " Error: " + errorCode, rootCause2, null);
    }

    private ProtocolException2( final int errorId, final String errorCode, final String errorType, final Hashtable parameters){
        this(errorId, errorCode, errorType, errorType + " Error: " + errorCode, null, parameters);
    }

    /**
     * rootCause2 is kept apart from getCause(), which stays null here. It only feeds getParameter
     * and toString.
     */
    ProtocolException2( final int errorId, final String errorCode, final String errorType, final String sMessage, final Object rootCause2, final Hashtable parameters){
        super(sMessage);
        this.errorId = errorId;
        this.errorCode = errorCode;
        this.errorType = errorType;
        this.rootCause2 = rootCause2;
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
     * Explicit parameters take precedence over rootCause2. A non-String parameter value makes the
     * cast throw. Returns null when neither source is present.
     */
    public final String getParameter(final String key){
        if(parameters != null){
            return (String)parameters.get(key);
        }else if(rootCause2 instanceof RestfulResult){
            return ((RestfulResult)rootCause2).getValue(key);
        }else if(rootCause2 instanceof JsonMap){
            return ((JsonMap)rootCause2).getString(key);
        }else if(rootCause2 instanceof Message2){
            return ((Message2)rootCause2).getParameter(key);
        }else{
            return null;
        }
    }

    @Override
    public final java.lang.String toString() {
        return "ProtocolException [errorId=" + errorId + ", errorCode=" + errorCode
                + ", errorType=" + errorType + ", parameters=" + parameters
                + ", rootCause=" + rootCause2 + "]";
    }

}
