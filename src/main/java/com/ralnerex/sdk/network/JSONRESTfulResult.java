/*
 * Parses a RESTful result's body text into a JSON wrapper so callers can check for and read its
 * properties. Both constructors hand the same text to the superclass and then parse it, so a body
 * that is not valid JSON makes construction throw JSONException.
 */
package com.ralnerex.sdk.network;

import com.ralnerex.util.EnhancedJSONObjectWrapper;

import org.json.me.JSONException;

/**
 * A RESTful result with JSON body.
 */
public class JSONRESTfulResult extends RESTfulResult {

    private final EnhancedJSONObjectWrapper enhancedJSONObject;

    public JSONRESTfulResult(String action, String cid, String bodyText) throws JSONException {
        super(action, cid, bodyText);
        this.enhancedJSONObject = new EnhancedJSONObjectWrapper(bodyText);
    }

    public JSONRESTfulResult(RESTfulServiceFactory.MethodType method, String cid, String bodyText)
            throws JSONException {
        super(method, cid, bodyText);
        this.enhancedJSONObject = new EnhancedJSONObjectWrapper(bodyText);
    }

    public boolean hasProperty(String keyWithPossibleDotNotation) {
        final boolean result;
        // Keys containing ':' are looked up through getString, so such a property counts as
        // present only when it resolves to a non-null string; other keys go straight to has.
        if (keyWithPossibleDotNotation.indexOf(':') != -1) {
            result = (getString(keyWithPossibleDotNotation) != null);
        } else {
            result = enhancedJSONObject.has(keyWithPossibleDotNotation);
        }
        return result;
    }

    public String getString(String keyWithPossibleDotNotation) {
        return enhancedJSONObject.getString(keyWithPossibleDotNotation);
    }
}
