/*
 * Center-crops a sticker bitmap using the owner's thumbnail height and icon size, encodes it as
 * scaled JPEG bytes, and caches them under the sticker id.
 */
package com.ralnerex.android.xms;

import android.graphics.Bitmap;

import com.ralnerex.android.commons.ImageUtils;
import com.ralnerex.sdk.model.MediaChatMessage;

final class SaveThumbnailTask implements Runnable {

    final XMSMediaManager owner;
    final Bitmap bitmap;
    final MediaChatMessage sticker;

    SaveThumbnailTask(XMSMediaManager owner, Bitmap bitmap, MediaChatMessage sticker) {
        this.owner = owner;
        this.bitmap = bitmap;
        this.sticker = sticker;
    }

    @Override
    public final void run() {
        Bitmap croppedBitmap = ImageUtils.centerCrop(bitmap, owner.thumbnailHeight, owner.iconSize);
        byte[] imageBytes = ImageUtils.scaleToJpegBytes(croppedBitmap, owner.thumbnailWidth);
        // The crop is recycled only after encoding, because a recycled bitmap can no longer be
        // read; the source bitmap is left to the caller.
        croppedBitmap.recycle();
        if (imageBytes != null) {
            owner.thumbnailCache.store(sticker.getId(), imageBytes);
        }
    }

}
