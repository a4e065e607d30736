/*
 * Receives key events when a cached image is stored or invalidated.
 */
package com.ralnerex.android.commons.cache;

public interface ImageCacheListener {
    public void onImageUpdated(String key);

    public void onImageInvalidated(String key);
}
