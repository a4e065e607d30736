/*
 * Adds a decoded-bitmap memory cache on top of the byte caches of FileBackedBitmapCache and can
 * compose every decoded image with an overlay and mask. With an overlay, bitmaps are kept under a
 * suffixed key, and the default bitmap is overlaid once at construction. Reads check the bitmap
 * cache first, then fall back to loadBytes and decode and cache the result. store writes the
 * bytes, caches the decoded bitmap and then notifies listeners.
 */
package com.ralnerex.android.commons.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ralnerex.android.commons.ImageLoader;
import com.ralnerex.android.commons.ImageUtils;
import com.ralnerex.util.AttributeStore;
import com.ralnerex.util.KeyValueStore;
import com.ralnerex.util.Log2;
import com.ralnerex.util.ProgressListener;

public class BitmapCache extends FileBackedBitmapCache {
    private static final String TAG = BitmapCache.class.getSimpleName();

    protected final Bitmap overlay;
    private final Bitmap mask;
    private final AttributeStore memoryCache;
    private final Bitmap overlaidBitmap;

    public BitmapCache(final Context context, final AttributeStore bitmapMemoryCache, final Bitmap overlay,
            final Bitmap mask, final Bitmap defaultBitmap, final KeyValueStore persistentCache, final AttributeStore rawDataMemoryCache,
            final int quality, final ImageLoader imageLoader, final boolean compressEnabled) {
        super(persistentCache, rawDataMemoryCache, defaultBitmap, quality, imageLoader, compressEnabled);
        if(bitmapMemoryCache == null) {
            throw new IllegalArgumentException("You must provide a 'bitmapMemoryCache'.");
        }
        this.memoryCache = bitmapMemoryCache;
        this.overlay = overlay;
        this.mask = mask;
        // Computed once so that getDefaultBitmap returns the same instance on every call when an
        // overlay is set. It stays null when there is no default.
        this.overlaidBitmap = defaultBitmap != null ? applyOverlay(defaultBitmap) : null;
    }

    @Override
    public final Bitmap getImage(final String url, final String id, final ProgressListener progressListener,
            final Bitmap bitmap, final boolean transientImage) {
        Bitmap result = bitmap;
        if(id != null) {
            final String imageId = id.trim();
            if(imageId.length() > 0) {
                final String maskedKey = keyFor(imageId);
                Bitmap cached = (Bitmap) this.memoryCache.lookup(maskedKey);
                // A recycled bitmap cannot be drawn, so it counts as a miss after get is called on
                // its key, the same call remove() uses on this cache.
                if(cached != null && cached.isRecycled()) {
                    this.memoryCache.get(maskedKey);
                    cached = null;
                }
                if(cached != null) {
                    result = cached;
                } else {
                    final byte[] imageBytes = loadBytes(url, imageId, progressListener);
                    if(imageBytes != null) {
                        final Bitmap decoded = decodeBitmap(imageBytes);
                        if(decoded != null) {
                            // Cached under keyFor(imageId), so the next request for this id is
                            // served from memory without decoding.
                            put(imageId, decoded);
                            result = decoded;
                        } else {
                            // Undecodable bytes are dropped through remove() so they are not
                            // decoded again from the caches.
                            Log2.debug(TAG, "getImage() failed! id --> " + imageId);
                            // something is broken with the contents, so remove it.
                            remove(imageId);
                        }
                    }
                }
            }

        }

        // With transientImage true, a miss returns the caller's bitmap, which may be null.
        if(!transientImage && result == null) {
            result = getDefaultBitmap();
        }
        return result;
    }

    @Override
    public final Bitmap decodeBitmap(final byte[] imageBytes) {
        Bitmap bitmap = super.decodeBitmap(imageBytes);
        if(hasOverlay() && bitmap != null) {
            final Bitmap maskedBitmap = applyOverlay(bitmap);
            // The plain decode is recycled once the overlaid copy exists, so callers only receive
            // applyMask's result.
            bitmap.recycle();
            bitmap = maskedBitmap;
        }
        return bitmap;
    }

    private boolean hasOverlay() {
        return this.overlay != null;
    }

    private Bitmap applyOverlay(final Bitmap bitmap) {
        return hasOverlay() ? ImageUtils.applyMask(this.overlay, this.mask, bitmap) : bitmap;
    }

    public final void put(final String key, final Bitmap bitmap) {
        if(bitmap != null) {
            final String maskedKey = keyFor(key);
            this.memoryCache.put(maskedKey, bitmap);
        }
    }

    private String keyFor(final String key) {
        // Example: with an overlay, 'cat' maps to 'cat___R', and without one it stays 'cat'.
        return hasOverlay() ? maskedKey(key) : key;
    }

    @Override
    public final boolean remove(final String key) {
        boolean result = false;
        if(hasOverlay()) {
            // Both the suffixed and the plain key are cleared from the memory and byte caches. The
            // result is true if either key had a bitmap in memory.
            result = this.memoryCache.get(maskedKey(key)) != null;
            super.remove(maskedKey(key));
        }
        result |= this.memoryCache.get(key) != null;
        super.remove(key);
        return result;
    }

    private static String maskedKey(final String key) {
        return key + "___R";
    }

    @Override
    public final Bitmap getDefaultBitmap() {
        return hasOverlay() ? this.overlaidBitmap : super.getDefaultBitmap();
    }

    @Override
    public final void store(final String key, final byte[] bytes) {
        // Notification is held back until the decoded bitmap is in memory, so listeners that
        // reread the key find it there.
        super.storeData(key, bytes, false);
        if(bytes != null) {
            this.memoryCache.put(keyFor(key), decodeBitmap(bytes));
        }
        notifyUpdated(key);
    }
}
