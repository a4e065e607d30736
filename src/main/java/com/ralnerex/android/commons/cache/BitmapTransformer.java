/*
 * Maps incoming image bytes to the bytes that are actually cached.
 */
package com.ralnerex.android.commons.cache;

public interface BitmapTransformer {
    public byte[] transform(byte[] imageBytes);
}
