package com.ralnerex.android.xms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralnerex.android.commons.AndroidUtils;
import com.ralnerex.android.commons.FileLogger;
import com.ralnerex.util.Log2;

/*
 * Initializes the file logger once external storage becomes available.
 */
final class StorageAvailableReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context ctx, Intent intent) {
        // Broadcasts that arrive while storage is not mounted are ignored, and the receiver stays
        // registered. Unregistering before init prevents a later broadcast from initializing the
        // logger twice.
        if (AndroidUtils.isExternalStorageMounted()) {
            Log2.debug(XMSApplication.logTag, "External storage available. Initializing SimpleFileLogger...");
            ctx.unregisterReceiver(this); // unregisters this receiver after use as it is needed only once
            FileLogger.init(ctx);
        }
    }

}
