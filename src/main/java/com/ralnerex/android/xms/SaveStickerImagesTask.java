/*
 * Builds a cached thumbnail for a sticker from its media bitmap, then marks its upload as no
 * longer pending. The bitmap is looked up by sticker id, and by media URL when that fails.
 */
package com.ralnerex.android.xms;

import android.graphics.Bitmap;

import com.ralnerex.android.commons.ImageUtils;
import com.ralnerex.sdk.model.MediaChatMessage;

final class SaveStickerImagesTask implements Runnable {

    final XMSMediaManager owner;
    final MediaChatMessage sticker;

    SaveStickerImagesTask(XMSMediaManager owner, MediaChatMessage sticker) {
        this.owner = owner;
        this.sticker = sticker;
    }

    @Override
    public final void run() {
        Bitmap bitmap = owner.getMediaBitmap(sticker.getId(), sticker.getMediaType());
        if (bitmap == null) {
            // fall back to the media URL as id
            bitmap = owner.getMediaBitmap(sticker.getMediaUrl(), sticker.getMediaType());
        }
        byte[] imageBytes = ImageUtils.scaleToJpegBytes(bitmap, owner.thumbnailWidth);
        if (imageBytes != null) {
            owner.thumbnailCache.store(sticker.getId(), imageBytes);
            // After the id-keyed thumbnail is stored, the entry under the 160 URL is dropped so
            // the id key replaces it.
            if (sticker.getThumbnail160Url() != null) {
                owner.thumbnailCache.remove(sticker.getThumbnail160Url());
            }
        }
        // The id is removed even when no image was stored. The lock on the shared pendingUploads
        // set guards against other threads that use it.
        synchronized (owner.pendingUploads) {
            owner.pendingUploads.remove(sticker.getId());
        }
    }

}
