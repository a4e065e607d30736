package a.a.a.c;

/**
 * Adapter: bcprov's KeyParameter under the obfuscated name the code uses.
 */
public class a_2 extends org.bouncycastle.crypto.params.KeyParameter {

    public a_2(byte[] key) {
        super(key);
    }
}
