package com.ralnerex.android.xms;

/**
 * Callbacks for SmsReceiver: either the code text arrived or the wait timed out.
 */
public abstract interface SmsReceiverListener {
    public abstract void onCodeReceived(String smsText);

    public abstract void onTimeout();
}
