package a.b.a;

import org.json.JSONArray;

/**
 * Adapter: org.json's JSONArray under the obfuscated name the code uses (a = length,
 * b = getString).
 */
public class a_2 {

    final JSONArray o;

    a_2(JSONArray o) {
        this.o = o;
    }

    public int a() {
        return o.length();
    }

    public String b(int index) throws b {
        return c.call(() -> o.getString(index));
    }
}
