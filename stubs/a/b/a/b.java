package a.b.a;

/**
 * Adapter: org.json's JSONException under the obfuscated name the code uses.
 */
public class b extends org.json.JSONException {

    public b(String message) {
        super(message);
    }
}
