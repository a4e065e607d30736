/*
 * Handles one sticker selection: records the usage in the sticker store, tells the adapter's
 * listener, then sends MOST_USED_MODIFIED_ACTION as a local broadcast. It runs on whatever thread
 * TaskExecutor uses, so the listener is called from that thread.
 */
package com.ralnerex.android.xms.adapters;

import android.content.Intent;

import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.sdk.model.Sticker;

final class StickerClickTask implements Runnable {

    final StickerAdapter adapter;

    final Sticker sticker;

    StickerClickTask(final StickerAdapter adapter, final Sticker sticker) {
        this.adapter = adapter;
        this.sticker = sticker;
    }

    @Override
    public void run() {
        XmsControl.getInstance().getStatusControl().getStickerStore().recordUsage(sticker);
        adapter.listener.onStickerSelected(sticker);
        android.support.v4.content.LocalBroadcastManager.getInstance(adapter.context).sendBroadcast(new Intent(StickerAdapter.MOST_USED_MODIFIED_ACTION));
    }
}
