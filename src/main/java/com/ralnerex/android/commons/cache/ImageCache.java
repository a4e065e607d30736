package com.ralnerex.android.commons.cache;

import android.graphics.Bitmap;

public interface ImageCache {
    /**
     * Adds the listener.
     *
     * @param listener the listener
     */
    public void addListener(ImageCacheListener listener);

    /**
     * Removes the listener.
     *
     * @param listener the listener
     */
    public void removeListener(ImageCacheListener listener);

    /**
     * May return the default bitmap, or null, when nothing is cached.
     */
    public Bitmap getBitmap2(String key);

    public Bitmap getDefaultBitmap();
}
