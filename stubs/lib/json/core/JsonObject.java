package lib.json.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter: org.json's JSONObject under the renamed package the code uses, with its real member
 * names; the same object as a.b.a.c. Nested objects and arrays come back as JsonObject and
 * JsonArray.
 */
public class JsonObject extends a.b.a.c {

    /** A call on the real object that may throw org.json's exception. */
    interface Call<T> {
        T run() throws JSONException;
    }

    public JsonObject(String json) throws JsonException {
        super(call(() -> new JSONObject(json)));
    }

    JsonObject(JSONObject o) {
        super(o);
    }

    static <T> T call(Call<T> call) throws JsonException {
        try {
            return call.run();
        } catch (JSONException e) {
            throw new JsonException(e.getMessage());
        }
    }

    static Object wrap(Object value) {
        if (value instanceof JSONObject) {
            return new JsonObject((JSONObject) value);
        }
        return value instanceof JSONArray ? new JsonArray((JSONArray) value) : value;
    }

    public Object get(String key) throws JsonException {
        return wrap(call(() -> o.get(key)));
    }

    public boolean has(String key) {
        return h(key);
    }

    public JsonObject getJsonObject(String key) throws JsonException {
        return new JsonObject(call(() -> o.getJSONObject(key)));
    }

    public JsonArray optJSONArray(String key) {
        final JSONArray array = o.optJSONArray(key);
        return array == null ? null : new JsonArray(array);
    }

    public int getInt(String key) throws JsonException {
        return call(() -> o.getInt(key));
    }

    public long getLong(String key) throws JsonException {
        return call(() -> o.getLong(key));
    }

    public double getDouble(String key) throws JsonException {
        return call(() -> o.getDouble(key));
    }

    public String getString(String key) throws JsonException {
        return call(() -> o.getString(key));
    }
}
