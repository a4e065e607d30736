/*
 * Base for image caches that keeps a set of cache listeners and routes both bitmap getters into
 * the abstract getImage with no URL and no progress listener. Subclasses supply storage, lookup
 * and removal, and call notifyUpdated or notifyInvalidated to pass key events to every registered
 * listener.
 */
package com.ralnerex.android.commons.cache;

import android.graphics.Bitmap;

import com.ralnerex.util.ProgressListener;

import java.io.File;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public abstract class AbstractImageCache implements ImageCache {
    /**
     * Copy-on-write set: adding a listener twice keeps one entry, and a listener may remove itself
     * during a notification loop because iteration walks a snapshot.
     */
    private final Set<ImageCacheListener> listeners = new CopyOnWriteArraySet<ImageCacheListener>();

    protected AbstractImageCache() {

    }

    @Override
    public final void addListener(final ImageCacheListener listener) {
        this.listeners.add(listener);
    }

    @Override
    public final void removeListener(final ImageCacheListener listener) {
        this.listeners.remove(listener);
    }

    protected final void notifyUpdated(final String key) {
        for(final ImageCacheListener listener : this.listeners) {
            listener.onImageUpdated(key);
        }
    }

    protected final void notifyInvalidated(final String key) {
        for(final ImageCacheListener listener : this.listeners) {
            listener.onImageInvalidated(key);
        }
    }

    /**
     * Gets the cached bitmap.
     *
     * @param id the id
     * @param transientBitmap if true, no default bitmap is returned when no image is available.
     * @return the cached bitmap
     */
    public final Bitmap getCachedBitmap(final String id, final Bitmap bitmap, final boolean transientBitmap) {
        // The given bitmap is the starting result, and with transientBitmap false a missing image
        // yields the default bitmap instead.
        return getImage(null, id, null, bitmap, transientBitmap);
    }

    @Override
    public final Bitmap getBitmap2(final String id) {
        return getImage(null, id, null, null, false);
    }

    public abstract Bitmap getImage(String fid, String id, ProgressListener progressListener, Bitmap defaultImage, boolean transientImage);

    public abstract void store(String id, byte[] bytes);

    public abstract File moveToFile(final String srcId, final String dstId);

    public abstract boolean remove(final String id);

    public abstract File getFile(String id);

    public abstract byte[] getBytes(String id);

    public abstract boolean contains(String key);

}
