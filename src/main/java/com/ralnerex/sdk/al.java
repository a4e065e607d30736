package com.ralnerex.sdk;

import com.ralnerex.util.ByteUtils;

/**
 * Decodes the user id carried (as UTF-8 bytes) in the middle part of the access token. Loaded by
 * name in {@link com.ralnerex.sdk.events2.UserUtils}.
 */
public final class al implements ByteDecoder {

    public String decode(byte[] data) {
        return ByteUtils.decodeString(data);
    }
}
