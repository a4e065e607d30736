package com.ralnerex.android.xms.ui;

import android.graphics.Bitmap;

import com.ralnerex.android.commons.ImageUtils;

/**
 * LRU cache of bitmaps keyed by drawable resource id. The limit is measured by ImageUtils.getBitmapSize, not by
 * entry count.
 */
final class PhotoBitmapCache extends android.support.v4.b.c<Integer, Bitmap> {
    private final PhotoPreviewActivity activity;

    PhotoBitmapCache(PhotoPreviewActivity activity, int size) {
        super(size);
        this.activity = activity;
    }

    @Override
    protected final void entryRemoved(boolean evicted, Integer key, Bitmap oldBitmap, Bitmap newBitmap) {
        // Every bitmap leaving the cache is recycled, so nothing may draw it afterwards.
        oldBitmap.recycle();
    }

    @Override
    protected final int sizeOf(Integer resId, Bitmap bitmap) {
        return ImageUtils.getBitmapSize(bitmap);
    }
}
