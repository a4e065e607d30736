package com.ralnerex.sdk;

/**
 * Decodes a byte array into a string.
 */
public interface ByteDecoder {

    /**
     * Implementations decide how the bytes map to characters.
     */
    public String decode(byte[] data);
}
