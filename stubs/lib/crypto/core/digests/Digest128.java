package lib.crypto.core.digests;

/**
 * Adapter: bcprov's MD5 digest (128 bits) under the renamed package the code uses.
 */
public class Digest128 extends org.bouncycastle.crypto.digests.MD5Digest {
}
