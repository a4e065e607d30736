package com.ralnerex.android.xms;

import java.util.TimerTask;

final class ReceiverTimeoutTask extends TimerTask {
    final SmsReceiver receiver;

    ReceiverTimeoutTask(SmsReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public final void run() {
        // The listener hears of the timeout first; then the receiver unregisters and leaves the id
        // table.
        this.receiver.listener.onTimeout();
        this.receiver.unregister();
    }
}
