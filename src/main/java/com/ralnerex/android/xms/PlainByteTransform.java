/*
 * An identity byte transform that returns the source array itself, unchanged and not copied.
 */
package com.ralnerex.android.xms;

public final class PlainByteTransform extends ByteTransform {

    public PlainByteTransform(final XmsErrorHandler errorHandler) {
        super(errorHandler);
    }

    @Override
    protected final byte[] transform(final byte[] source) {
        return source;
    }

}
