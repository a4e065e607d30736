package org.json.me;

import java.io.IOException;
import java.io.Writer;

/**
 * Adapter: the JSON ME JSONWriter, handed on to org.json's JSONStringer; the text goes to the
 * writer when the outermost object or array ends.
 */
public class JSONWriter {

    private final Writer writer;
    private final org.json.JSONStringer stringer = new org.json.JSONStringer();
    private int depth;

    public JSONWriter(Writer writer) {
        this.writer = writer;
    }

    public JSONWriter object() throws JSONException {
        depth++;
        JSONObject.call(stringer::object);
        return this;
    }

    public JSONWriter array() throws JSONException {
        depth++;
        JSONObject.call(stringer::array);
        return this;
    }

    public JSONWriter endObject() throws JSONException {
        JSONObject.call(stringer::endObject);
        return end();
    }

    public JSONWriter endArray() throws JSONException {
        JSONObject.call(stringer::endArray);
        return end();
    }

    public JSONWriter key(String key) throws JSONException {
        JSONObject.call(() -> stringer.key(key));
        return this;
    }

    public JSONWriter value(Object value) throws JSONException {
        JSONObject.call(() -> stringer.value(value));
        return this;
    }

    private JSONWriter end() throws JSONException {
        if (--depth == 0) {
            try {
                writer.write(stringer.toString());
            } catch (IOException e) {
                throw new JSONException(e.getMessage());
            }
        }
        return this;
    }
}
