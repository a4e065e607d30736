package com.ralnerex.android.commons.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ralnerex.android.commons.ImageLoadListener;
import com.ralnerex.android.commons.ImageLoader;
import com.ralnerex.util.AttributeStore;
import com.ralnerex.util.KeyValueStore;
import com.ralnerex.util.Log2;
import com.ralnerex.util.ProgressListener;

import java.io.File;

/**
 * Extends {@link AbstractImageCache} with support for default placeholders, a inmemory and persistent cache and compression of the stored bytes. If an object is not available in the
 * caches, the {@link ImageLoader} is asked to load it and {@link ImageViewTarget}s are updated when the image is stored.
 * <p>
 * The caching is configured by specifying a storage {@link KeyValueStore} and a inmemory {@link AttributeStore}, either bitmap or raw data.
 */
public class FileBackedBitmapCache extends AbstractImageCache implements ImageLoadListener {
    private static final String TAG = FileBackedBitmapCache.class.getSimpleName();

    private final Bitmap defaultBitmap;
    protected final KeyValueStore storageCache;
    protected final AttributeStore rawMemoryCache;
    private BitmapTransformer transformer;

    protected boolean compressEnabled = false;

    private final ImageLoader loader;

    public FileBackedBitmapCache(final KeyValueStore persistentCache, final AttributeStore rawDataMemoryCache,
            final int quality, final ImageLoader imageLoader) {
        this(persistentCache, rawDataMemoryCache, null, quality, imageLoader, false);
    }

    /**
     * Instantiates a new bitmap drawable cache.
     *
     * @param persistentCache the cache for persisting the image bytes backed by files, required
     * @param rawDataMemoryCache the cache containing the last requested item bytes, required
     * @param defaultBitmap the default bitmap set on the target view if image loading fails, optional
     * @param quality the quality passed to the compressing transformer
     * @param imageLoader the loader used for retrieving uncached items, optional
     * @param compressEnabled the initial value of the compressEnabled flag
     */
    public FileBackedBitmapCache(final KeyValueStore persistentCache, final AttributeStore rawDataMemoryCache,
            final Bitmap defaultBitmap, final int quality, final ImageLoader imageLoader, final boolean compressEnabled) {
        super();
        // Both stores are required; either one being null throws.
        if(persistentCache == null || rawDataMemoryCache == null) {
            throw new IllegalArgumentException("You must provide a 'storageCache' or a 'rawDataMemoryCache'.");
        }
        this.defaultBitmap = defaultBitmap;
        // Always set here, so storeData always runs bytes through the compressing transformer.
        this.transformer = new CompressingTransformer(quality);
        this.storageCache = persistentCache;
        this.rawMemoryCache = rawDataMemoryCache;
        this.compressEnabled = compressEnabled;
        this.loader = imageLoader;
        if(imageLoader != null) {
            // Registers this cache with the loader so loaded bytes come back through the listener
            // callbacks.
            imageLoader.addListener(this);
        }
    }

    private synchronized BitmapTransformer getTransformer() {
        return this.transformer;
    }

    /**
     * Try to get the bitmap from the datacache. If it's not available, look in the cache, if it's not available, request it from the image loader.
     */

    @Override
    public Bitmap getImage(final String url, final String id, final ProgressListener progressListener,
            final Bitmap bitmap, final boolean transientImage) {
        // Starts from the caller's bitmap, which is kept when the id is null, blank or not yet
        // cached.
        Bitmap result = bitmap;
        if(id != null) {
            // Trimmed, so "  a " and "a" address the same entry. Blank ids never reach loadBytes,
            // which would throw on null.
            final String imageId = id.trim();
            if(imageId.length() > 0) {
                final byte[] imageBytes = loadBytes(url, imageId, progressListener);
                if(imageBytes != null) {
                    final Bitmap decoded = decodeBitmap(imageBytes);
                    if(decoded != null) {
                        result = decoded;
                    } else {
                        Log2.debug(TAG, "getImage() failed! id --> " + imageId);
                        // something is broken with the contents, so remove it.
                        remove(imageId);
                    }
                }
            }

        }

        // The default is substituted only for non-transient requests.
        if(!transientImage && result == null) {
            result = getDefaultBitmap();
        }
        return result;
    }

    public Bitmap decodeBitmap(final byte[] imageBytes) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // BitmapFactory returns null for bytes it cannot decode; callers treat that as corrupt
        // content.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        final Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);
        return bitmap;
    }

    @Override
    public Bitmap getDefaultBitmap() {
        return this.defaultBitmap;
    }

    @Override
    public final File getFile(final String id) {
        // The cast assumes the storage returns a File for this id.
        return (File) this.storageCache.getObject(id);
    }

    @Override
    public final byte[] getBytes(final String key) {
        return this.storageCache.getBytes(key);
    }

    /**
     * Try to get the bytes from the datacache. If it's not available, look in the cache, if it's not available, request it from the image loader.
     */

    public final byte[] loadBytes(final String url, final String id, final ProgressListener progressListener) {
        // The lookup order is memory, then storage, then the loader. Unlike getImage, the id is
        // not trimmed here.
        byte[] result = null;
        if(id != null) {

            // first do a non intrusive lookup in the raw data memory cache
            result = (byte[]) this.rawMemoryCache.lookup(id);
            if(result == null) {
                result = this.storageCache.getBytes(id);
                if(result != null) {
                    // Storage hits are copied into memory so the next lookup skips storage.
                    this.rawMemoryCache.put(id, result);
                    if(!this.storageCache.contains(id)) {
                        // The stored bytes are still returned while a load is also requested.
                        triggerDownloadIfNeeded(url, id, progressListener);
                    }
                } else {
                    triggerDownloadIfNeeded(url, id, progressListener);
                }

            }
        } else {
            throw new IllegalArgumentException("id can not be null!");
        }

        return result;
    }

    private void triggerDownloadIfNeeded(final String url, final String id, final ProgressListener progressListener) {
        // check for loader because it is optional
        if(this.loader != null) {
            this.loader.load(url, id, progressListener);
        }
    }

    /**
     * Store convenience method
     */
    @Override
    public void store(final String id, final byte[] bytes) {
        storeData(id, bytes, true);
    }

    /**
     * Stores the bytes in datacache and update {@link ImageViewTarget}.
     */

    protected final void storeData(final String id, final byte[] bytes, final boolean notify) {
        // Both caches receive the transformed bytes, so memory and storage hold identical data.
        byte[] imageBytes = bytes;
        final BitmapTransformer transformer = getTransformer();
        // compress the incoming image bytes
        if(transformer != null) {
            imageBytes = transformer.transform(imageBytes);
        }
        this.rawMemoryCache.put(id, imageBytes);
        this.storageCache.put(id, imageBytes);
        // Passing false lets a subclass update its own caches before listeners are told.
        if(notify) {
            notifyUpdated(id);
        }
    }

    @Override
    public boolean remove(final String id) {
        // True for any non-null id, whether or not anything was stored under it.
        boolean result = false;
        if(id != null) {
            this.rawMemoryCache.get(id);
            this.storageCache.remove(id);
            result = true;
        }
        return result;
    }

    /**
     * Moves a cached image specified by srcId to a new key, dstId. Note that srcId will be removed from the cache if the move succeeds.
     *
     * @param srcId the source id
     * @param dstId the destination id
     * @return the moved file
     */
    @Override
    public final File moveToFile(final String srcId, final String dstId) {
        File result = null;
        // If srcId has no bytes, nothing moves, but whatever is already stored under dstId is
        // still returned.
        if(srcId != null && dstId != null) {
            final byte[] srcBytes = this.storageCache.getBytes(srcId);
            if(srcBytes != null) {
                // Storing before removing means a failed store leaves the source entry in place.
                store(dstId, srcBytes);
                remove(srcId);
            }
            result = getFile(dstId);
        }
        return result;
    }

    @Override
    public final boolean contains(final String key) {
        boolean result = false;
        if(key != null) {
            // Blank or null keys are reported as not contained.
            final String id = key.trim();
            if(id.length() != 0) {
                result = this.storageCache.isStored(id);
            }
        }
        return result;
    }

    @Override
    public final void storeBytes(final String key, final byte[] bytes) {
        store(key, bytes);
        notifyUpdated(key);
    }

    @Override
    public final void invalidate(final String key) {
        notifyInvalidated(key);
    }

}
