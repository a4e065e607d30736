package org.json.me;

/**
 * Adapter: the JSON ME JSONTokener, handed on to org.json's JSONTokener.
 */
public class JSONTokener {

    private final org.json.JSONTokener tokener;

    public JSONTokener(String json) {
        tokener = new org.json.JSONTokener(json);
    }

    public Object nextValue() throws JSONException {
        return JSONObject.wrap(JSONObject.call(tokener::nextValue));
    }
}
