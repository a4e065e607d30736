package org.json.me;

/**
 * Adapter: the JSON ME exception, handed on to org.json's JSONException.
 */
public class JSONException extends org.json.JSONException {

    public JSONException(String message) {
        super(message);
    }
}
