package a.b.a;

/**
 * Adapter: org.json's JSONException under the obfuscated name the code uses. The same exception
 * stands as thirdparty.json.parser.JsonException, so a catch of either name takes it.
 */
public class b extends thirdparty.json.parser.JsonException {

    public b(String message) {
        super(message);
    }
}
