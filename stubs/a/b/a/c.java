package a.b.a;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter: org.json's JSONObject under the obfuscated name the code uses; each member hands on to
 * the real object (a = put, b = getDouble, c = getInt, d = getJSONArray, e = getJSONObject,
 * f = getLong, g = getString, h = has). lib.json.core.JsonObject is the same object under its
 * renamed package and real member names.
 */
public class c {

    /** A call on the real object that may throw org.json's exception. */
    interface Call<T> {
        T run() throws JSONException;
    }

    protected final JSONObject o;

    public c() {
        o = new JSONObject();
    }

    public c(Map map) {
        o = new JSONObject();
        for (Object key : map.keySet()) {
            Object value = JSONObject.wrap(map.get(key));
            // A value of no JSON type (an enum) is kept as its text, as the library writes it.
            try {
                o.put(String.valueOf(key), value != null ? value : String.valueOf(map.get(key)));
            } catch (JSONException e) {
                throw new IllegalArgumentException(e.getMessage());
            }
        }
    }

    public c(String json) throws b {
        o = call(() -> new JSONObject(json));
    }

    protected c(JSONObject o) {
        this.o = o;
    }

    static <T> T call(Call<T> call) throws b {
        try {
            return call.run();
        } catch (JSONException e) {
            throw new b(e.getMessage());
        }
    }

    public c a(String key, Object value) throws b {
        call(() -> o.put(key, value));
        return this;
    }

    public double b(String key) throws b {
        return call(() -> o.getDouble(key));
    }

    public int c(String key) throws b {
        return call(() -> o.getInt(key));
    }

    public a_2 d(String key) throws b {
        return new a_2(call(() -> o.getJSONArray(key)));
    }

    public c e(String key) throws b {
        return new c(call(() -> o.getJSONObject(key)));
    }

    public long f(String key) throws b {
        return call(() -> o.getLong(key));
    }

    public String g(String key) throws b {
        return call(() -> o.getString(key));
    }

    public boolean h(String key) {
        return o.has(key);
    }

    @Override
    public String toString() {
        return o.toString();
    }
}
