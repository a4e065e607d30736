/*
 * Wraps a JsonObject and reads nested values by a colon-separated path, one object level per
 * segment. Failed lookups return null instead of throwing, and a property missing on the path is
 * logged at debug level.
 */
package com.ralnerex.util;

import lib.json.core.JsonException;
import lib.json.core.JsonObject;

public final class JsonMap {

    private final JsonObject json;

    public JsonMap(String jsonString) throws JsonException {
        this(new JsonObject(jsonString));
    }

    public JsonMap(JsonObject object) {
        this.json = object;
    }

    /**
     *
     * @param key
     *            String property key separated by ':'
     *            e.g. "header:userId"
     * @return String value
     */
    public final String getString(final String key) {
        if (key == null) {
            return null;
        }

        Object val = resolveProperty(key, json);
        if (val != null) {
            return String.valueOf(val);
        }
        return null;
    }

    private Object resolveProperty(String key, JsonObject currentObject) {
        int ind = key.indexOf(":");
        // The segment is the text before the first ':', or the whole key when there is none.
        String propName = key.substring(0, ind != -1 ? ind: key.length());
        Object value = null;
        try {
            value = currentObject.get(propName);
        } catch (JsonException ex) {
            Log2.debug("EnhancedJSONObjectWrapper", "Property missed: " + propName);
        }

        // An empty string counts as absent.
        if (value instanceof String && "".equals(value)) {
            return null;
        }
        // With {"header":{"userId":7}}, "header:userId" finds an object, recurses with "userId"
        // and returns 7, which getString turns into "7". "header" alone stops at an object and
        // yields null.
        if (value instanceof JsonObject) {
            int ind2 = key.indexOf(":");
            if (ind2 != -1) {
                return resolveProperty(key.substring(ind2 + 1),
                        (JsonObject) value);
            }
            return null;
        }
        // A non-object value is returned even when segments remain, so "a:b" on {"a":5} gives 5.
        return value;
    }

    public final boolean hasProperty(String key) {
        // Checks a top-level key only; colon paths are not resolved here.
        return json.has(key);
    }

    @Override
    public String toString() {
        return "EnhancedJSONObjectWrapper [jsonObject=" + json + "]";
    }

    public final JsonObject getJsonObject(String key) {
        try {
            // A JsonException from the lookup is swallowed and yields null.
            return json.getJsonObject(key);
        } catch (JsonException ex) {
        }
        return null;
    }
}
