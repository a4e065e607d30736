package org.json.me;

/**
 * Adapter: the JSON ME JSONArray, handed on to org.json's JSONArray.
 */
public class JSONArray {

    final org.json.JSONArray o;

    public JSONArray() {
        o = new org.json.JSONArray();
    }

    JSONArray(org.json.JSONArray o) {
        this.o = o;
    }

    public int length() {
        return o.length();
    }

    public String getString(int index) throws JSONException {
        return JSONObject.call(() -> o.getString(index));
    }

    public JSONObject getJSONObject(int index) throws JSONException {
        return new JSONObject(JSONObject.call(() -> o.getJSONObject(index)));
    }

    public JSONArray put(Object value) {
        o.put(JSONObject.unwrap(value));
        return this;
    }
}
