/*
 * A byte transform that passes the source bytes and its fixed int key to ImageUtils.scaleJpegBytes
 * and returns the result.
 */
package com.ralnerex.android.xms;

import com.ralnerex.android.commons.ImageUtils;

public final class KeyedByteTransform extends ByteTransform {

    private final int key;

    public KeyedByteTransform(final XmsErrorHandler errorHandler, final int key) {
        super(errorHandler);
        this.key = key;
    }

    @Override
    protected final byte[] transform(byte[] source) {
        return ImageUtils.scaleJpegBytes(source, key);
    }
}
