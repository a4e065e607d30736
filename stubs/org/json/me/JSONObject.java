package org.json.me;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * Adapter: the JSON ME JSONObject (keys as an Enumeration), handed on to org.json's JSONObject;
 * nested objects and arrays come back as the JSON ME types.
 */
public class JSONObject {

    /** A call on the real object that may throw org.json's exception. */
    interface Call<T> {
        T run() throws org.json.JSONException;
    }

    final org.json.JSONObject o;

    public JSONObject() {
        o = new org.json.JSONObject();
    }

    public JSONObject(String json) throws JSONException {
        o = call(() -> new org.json.JSONObject(json));
    }

    JSONObject(org.json.JSONObject o) {
        this.o = o;
    }

    static <T> T call(Call<T> call) throws JSONException {
        try {
            return call.run();
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }

    static Object wrap(Object value) {
        if (value instanceof org.json.JSONObject) {
            return new JSONObject((org.json.JSONObject) value);
        }
        return value instanceof org.json.JSONArray ? new JSONArray((org.json.JSONArray) value) : value;
    }

    /** The value org.json keeps for one of ours: the real object behind an adapter. */
    static Object unwrap(Object value) {
        if (value instanceof JSONObject) {
            return ((JSONObject) value).o;
        }
        return value instanceof JSONArray ? ((JSONArray) value).o : value;
    }

    public Object get(String key) throws JSONException {
        return wrap(call(() -> o.get(key)));
    }

    public int length() {
        return o.length();
    }

    public boolean has(String key) {
        return o.has(key);
    }

    public String getString(String key) throws JSONException {
        return call(() -> o.getString(key));
    }

    public JSONObject getJSONObject(String key) throws JSONException {
        return new JSONObject(call(() -> o.getJSONObject(key)));
    }

    public JSONArray getJSONArray(String key) throws JSONException {
        return new JSONArray(call(() -> o.getJSONArray(key)));
    }

    public JSONObject put(String key, Object value) throws JSONException {
        call(() -> o.put(key, unwrap(value)));
        return this;
    }

    public Enumeration keys() {
        final Iterator<String> keys = o.keys();
        return new Enumeration() {
            @Override
            public boolean hasMoreElements() {
                return keys.hasNext();
            }

            @Override
            public Object nextElement() {
                return keys.next();
            }
        };
    }

    @Override
    public String toString() {
        return o.toString();
    }
}
