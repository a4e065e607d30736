package lib.crypto.core.digests;

/**
 * Adapter: bcprov's SHA-1 digest under the renamed package the code uses.
 */
public class HashDigest extends org.bouncycastle.crypto.digests.SHA1Digest {
}
