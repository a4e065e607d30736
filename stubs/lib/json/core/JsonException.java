package lib.json.core;

/**
 * Adapter: org.json's JSONException under the renamed package the code uses; the same exception
 * as a.b.a.b, so a method that declares that one may let this one through.
 */
public class JsonException extends a.b.a.b {

    public JsonException(String message) {
        super(message);
    }
}
