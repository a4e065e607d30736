/*
 * Runs off the main thread, fetching sticker bundles and posting them to the handler as message 1,
 * then loading recent stickers so they follow as message 2.
 */
package com.ralnerex.android.xms.helpers.chatbottompanel;

import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.sdk.model.StickersBundle;

import java.util.List;

final class StickerLoadTask implements Runnable {

    final StickersHandler handler;

    StickerLoadTask(StickersHandler handler) {
        this.handler = handler;
    }

    @Override
    public final void run() {
        List<StickersBundle> _bundles = XmsControl.getInstance().getStatusControl().getStickerStore().getBundles();
        handler.obtainMessage(1, _bundles).sendToTarget();
        // also initiate a recent stickers load
        handler.loadStickers();
    }
}
