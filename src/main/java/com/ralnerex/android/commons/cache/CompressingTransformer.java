/*
 * Shrinks large images before they are cached and leaves small ones untouched.
 */
package com.ralnerex.android.commons.cache;

import com.ralnerex.android.commons.ImageUtils;

public final class CompressingTransformer implements BitmapTransformer {
    private final int quality;
    private final int sizeThreshold;

    public CompressingTransformer(final int quality) {
        this.quality = quality;
        // magic number 3KB...
        this.sizeThreshold = 3000;
    }

    @Override
    public final byte[] transform(final byte[] src) {
        final byte[] bytes;
        // Example: a 5000-byte input goes through scaleToPngBytes at the given quality, while a
        // 3000-byte input is returned as is.
        if(src.length > this.sizeThreshold) {
            bytes = ImageUtils.scaleToPngBytes(src, this.quality);
        } else {
            bytes = src;
        }
        return bytes;
    }
}
