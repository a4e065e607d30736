package a.a.a.a;

/**
 * Adapter: bcprov's MD5Digest under the obfuscated name the code uses.
 */
public class b extends org.bouncycastle.crypto.digests.MD5Digest {
}
