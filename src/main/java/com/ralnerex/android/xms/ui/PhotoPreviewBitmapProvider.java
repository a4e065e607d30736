/*
 * Supplies the preview's photo bitmap to the movables code, returning null while the activity's
 * generating flag is set.
 */
package com.ralnerex.android.xms.ui;

import android.graphics.Bitmap;

import com.ralnerex.android.xms.ui.movables.BitmapProvider;

final class PhotoPreviewBitmapProvider implements BitmapProvider {
    private final PhotoPreviewActivity activity;

    PhotoPreviewBitmapProvider(PhotoPreviewActivity activity) {
        this.activity = activity;
    }

    public final Bitmap loadBitmap(int realPosition) {
        // The result does not depend on realPosition.
        return activity.generating ? null : activity.loadPhotoBitmap();
    }
}
