package lib.json.core;

import org.json.JSONArray;

/**
 * Adapter: org.json's JSONArray under the renamed package the code uses.
 */
public class JsonArray {

    private final JSONArray o;

    JsonArray(JSONArray o) {
        this.o = o;
    }

    public int length() {
        return o.length();
    }

    public Object get(int index) throws JsonException {
        return JsonObject.wrap(JsonObject.call(() -> o.get(index)));
    }
}
