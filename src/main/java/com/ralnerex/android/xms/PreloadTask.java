/*
 * Runs on a background thread at minimum priority and rebuilds the sticker files from the bundled
 * assets. It empties both sticker directories, unzips every asset under "stickers" through
 * StickerManager, and records the bundle version so that startPreload does not run it again.
 */
package com.ralnerex.android.xms;

import android.content.Context;

import com.ralnerex.sdk.ClientSession;
import com.ralnerex.util.Log2;

import java.io.File;
import java.io.IOException;

final class PreloadTask extends Thread {

    final StickerManager owner;
    final Context context;

    PreloadTask(StickerManager owner, Context context) {
        this.owner = owner;
        this.context = context;
    }

    @Override
    public final void run() {
        setPriority(MIN_PRIORITY);
        try {
            // Only plain files are deleted, so the thumb subdirectory inside stickersDir survives
            // and still holds the fresh thumbnails.
            clearFiles(new File(owner.thumbDir));
            clearFiles(new File(owner.stickersDir));
            Log2.debug(StickerManager.logTag, "Processing preloaded bundles.");
            String[] bundles = context.getAssets().list("stickers");
            Log2.debug(StickerManager.logTag, "Found " + (bundles == null ? 0 : bundles.length) + " bundles");
            owner.unzipBundles(context, bundles);
            // The version is written only on success, so after an IOException the next
            // startPreload runs the preload again.
            owner.client.getSession().setString("STICKERS_BUNDLE_VERSION", "1");
            ClientSession.commitEdits();
        } catch (IOException e) {
            Log2.error(StickerManager.logTag, "Error processing preloaded bundles.", e);
        }
        // The flag is cleared after success and after an IOException, so startPreload can start a
        // new preload.
        owner.bundleLoading = false;
    }

    private static void clearFiles(File directory) {
        for (File f : directory.listFiles()) {
            if (f.isFile()) {
                f.delete();
            }
        }
    }
}
