/*
 * Answers the recent-stickers broadcast by submitting a reload task to TaskExecutor, so the
 * sticker store is not read inside onReceive.
 */
package com.ralnerex.android.xms.helpers.chatbottompanel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralnerex.util.TaskExecutor;

final class StickerUpdateReceiver extends BroadcastReceiver {
    final EmoticonsPanel panel;

    StickerUpdateReceiver(EmoticonsPanel panel) {
        this.panel = panel;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        TaskExecutor.getInstance().submit(new StickerReloadTask(this));
    }
}
