/*
 * Shows a cache's bitmap for one id in an ImageView held by weak reference, so the view can still
 * be collected. loadImage subscribes to the cache and unsubscribes at once unless it got the
 * default bitmap, which means the real image is still pending. onImageUpdated for that id
 * unsubscribes and posts run to the view, and run rereads the bitmap.
 */
package com.ralnerex.android.commons.cache;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Binds/updates an image cache item to an image view.
 */
public final class ImageViewTarget implements ImageCacheListener, Runnable {
    private final WeakReference<ImageView> viewRef;
    private volatile String currentId;
    private final ImageCache cache;

    public ImageViewTarget(final ImageView view, final ImageCache cache) {
        viewRef = new WeakReference<ImageView>(view);
        this.cache = cache;
    }

    @Override
    public final void run() {
        final ImageView view = viewRef.get();
        if(view != null) {
            final Bitmap bitmap = this.cache.getBitmap2(this.currentId);
            view.setImageBitmap(bitmap);
        }
    }

    public final void loadImage(final String id) {
        // id must not be null, and requesting the id that is already shown does nothing.
        if(!id.equals(this.currentId)) {
            this.currentId = id;
            this.cache.addListener(this);
            final Bitmap bitmap = this.cache.getBitmap2(id);
            // Identity check: any bitmap other than the default instance is the final image, so no
            // update is awaited.
            if(bitmap != this.cache.getDefaultBitmap()) {
                this.cache.removeListener(this);
            }
            final ImageView view = this.viewRef.get();
            if(view != null) {
                view.setImageBitmap(bitmap);
            }
        }
    }

    @Override
    public final void onImageUpdated(final String id) {
        if(this.currentId.equals(id)) {
            this.cache.removeListener(this);
            final ImageView view = viewRef.get();
            if(view != null) {
                view.post(this);
            }
        }
    }

    @Override
    public final void onImageInvalidated(final String id) {
        if(this.currentId.equals(id)) {
            this.cache.removeListener(this);
        }
    }
}
