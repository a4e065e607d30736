package a.b.a;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Adapter: org.json's JSONTokener under the obfuscated name the code uses (d = nextValue, objects
 * and arrays come back as the adapters c and a_2).
 */
public class g {

    private final JSONTokener tokener;

    public g(String json) {
        tokener = new JSONTokener(json);
    }

    public Object d() throws b {
        final Object value = c.call(tokener::nextValue);
        if (value instanceof JSONObject) {
            return new c((JSONObject) value);
        }
        return value instanceof JSONArray ? new a_2((JSONArray) value) : value;
    }
}
