package lib.crypto.core.params;

/**
 * Adapter: bcprov's KeyParameter under the renamed package the code uses.
 */
public class MacKey extends org.bouncycastle.crypto.params.KeyParameter {

    public MacKey(byte[] key) {
        super(key);
    }
}
