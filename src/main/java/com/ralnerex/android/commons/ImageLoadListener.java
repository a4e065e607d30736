package com.ralnerex.android.commons;

/**
 * Told by the {@link ImageLoader} when an image has been downloaded or has failed to.
 */
public interface ImageLoadListener {

    void storeBytes(String key, byte[] bytes);

    void invalidate(String key);
}
