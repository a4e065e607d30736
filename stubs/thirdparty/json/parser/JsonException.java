package thirdparty.json.parser;

/**
 * Adapter: org.json's JSONException under the renamed package the code catches it by.
 */
public class JsonException extends org.json.JSONException {

    public JsonException(String message) {
        super(message);
    }
}
