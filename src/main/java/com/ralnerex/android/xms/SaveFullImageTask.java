/*
 * Encodes a bitmap as JPEG bytes scaled to the owner's thumbnail width and caches them under the
 * sticker's 160 thumbnail URL.
 */
package com.ralnerex.android.xms;

import android.graphics.Bitmap;

import com.ralnerex.android.commons.ImageUtils;
import com.ralnerex.sdk.model.MediaChatMessage;

final class SaveFullImageTask implements Runnable {

    final XMSMediaManager owner;
    final Bitmap bitmap;
    final MediaChatMessage sticker;

    SaveFullImageTask(XMSMediaManager owner, Bitmap bitmap, MediaChatMessage sticker) {
        this.owner = owner;
        this.bitmap = bitmap;
        this.sticker = sticker;
    }

    @Override
    public final void run() {
        byte[] imageBytes = ImageUtils.scaleToJpegBytes(bitmap, owner.thumbnailWidth);
        // When encoding yields null, nothing is stored and the cache stays as it was.
        if (imageBytes != null) {
            owner.thumbnailCache.store(sticker.getThumbnail160Url(), imageBytes);
        }
    }

}
