package lib.crypto.core.macs;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.macs.HMac;

/**
 * Adapter: bcprov's HMac under the renamed package the code uses.
 */
public class KeyedMac extends HMac {

    public KeyedMac(Digest digest) {
        super(digest);
    }
}
