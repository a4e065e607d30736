package a.a.a.b;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.macs.HMac;

/**
 * Adapter: bcprov's HMac under the obfuscated name the code uses (a(key) = init, a() =
 * getMacSize, a(out, offset) = doFinal).
 */
public class a_2 extends HMac {

    public a_2(Digest digest) {
        super(digest);
    }

    public void a(CipherParameters key) {
        init(key);
    }

    public int a() {
        return getMacSize();
    }

    public int a(byte[] out, int offset) {
        return doFinal(out, offset);
    }
}
