/*
 * Reloads recent stickers off the main thread through the panel's shared static handler.
 */
package com.ralnerex.android.xms.helpers.chatbottompanel;

final class StickerReloadTask implements Runnable {

    final StickerUpdateReceiver receiver;

    StickerReloadTask(StickerUpdateReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public final void run() {
        EmoticonsPanel.stickersHandler.loadStickers();
    }
}
