package com.ralnerex.sdk.events2;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Handler that relays messages to the bus on the main Looper. See BusProvider for what
 * it is used for.
 */
final class MainThreadHandler extends Handler {

    MainThreadHandler(final Looper looper) {
        super(looper);
    }

    /**
     * The message "what" code is ignored; only obj is passed on.
     */
    @Override
    public void handleMessage(Message message) {
        BusProvider.bus.c(message.obj);
    }
}
