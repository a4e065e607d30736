package com.ralnerex.android.fbconnect;

/**
 * CANCELLED comes only from onCancel; FAILED comes from onFbError or FbLoginTask.
 */
public enum AbstractFBConnectXMSAuthorization$FbResult {
    SUCCEEDED, CANCELLED, NOTREGISTERED, IOEXCEPTION, FAILED
}
