/*
 * Wraps a single downloadAndSaveMedia call for a given bundle, sticker and size with the caller's
 * progress listener, so it can run on whatever thread executes this Runnable.
 */
package com.ralnerex.android.xms;

import com.ralnerex.util.ProgressListener;

final class RenderStickerTask implements Runnable {
    final XMSMediaManager owner;
    final String bundleId;
    final String stickerId;
    final int size;
    final ProgressListener callback;

    RenderStickerTask(XMSMediaManager owner, String bundleId, String stickerId, int size, ProgressListener callback) {
        this.owner = owner;
        this.bundleId = bundleId;
        this.stickerId = stickerId;
        this.size = size;
        this.callback = callback;
    }

    @Override
    public final void run() {
        owner.downloadAndSaveMedia(bundleId, stickerId, size, callback, true, 0);
    }

}
