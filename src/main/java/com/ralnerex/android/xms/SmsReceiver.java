package com.ralnerex.android.xms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.SparseArray;

import com.ralnerex.android.commons.RalneRexIntentService;

import java.util.Timer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Listens for incoming SMS broadcasts and hands them, tagged with this receiver's id and the
 * expected values, to {@link SMSIntentService}. After the timeout given to register(int) the
 * listener is told and the receiver unregisters itself.
 **/
final class SmsReceiver extends BroadcastReceiver {
	/**
	 * Lets the intent service find this instance from SMS_RECEIVER_ID; filled on each matching
	 * broadcast, emptied in unregister.
	 */
	private static SparseArray<SmsReceiver> receivers = new SparseArray<SmsReceiver>();
    private static AtomicInteger idCounter = new AtomicInteger();
    /**
     * Ids come from one process-wide counter starting at 0, so no two receivers share one.
     */
    private final int receiverId = idCounter.getAndIncrement();
    private final Context context;
    private final String phoneNumber;
    private final String expectedContent;
    private final String clientSideCode;
    private Timer timer;
    final SmsReceiverListener listener;

    public SmsReceiver(SmsReceiverListener smsReceiverListener, Context context) {
        // Without phone number, expected content or client-side code, those extras are sent as
        // null.
        this(smsReceiverListener, context, null, null, null);
    }

    public SmsReceiver(SmsReceiverListener smsReceiverListener, Context context, String phoneNumber, String expectedContent, String clientSideCode) {
        this.listener = smsReceiverListener;
        this.context = context;
        this.phoneNumber = phoneNumber;
        this.expectedContent = expectedContent;
        this.clientSideCode = clientSideCode;
    }

    public static synchronized SmsReceiver getReceiver(int id) {
        return receivers.get(id);
    }

    public final SmsReceiverListener getListener() {
        return this.listener;
    }

    public final SmsReceiver register(int timeout) {
        IntentFilter intentFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        // Integer.MAX_VALUE puts this receiver ahead of lower-priority receivers of the ordered
        // SMS broadcast.
        intentFilter.setPriority(Integer.MAX_VALUE);
        this.context.registerReceiver(this, intentFilter);
        // Registering again replaces the pending timeout, so only the latest one fires.
        if (this.timer != null) {
            this.timer.cancel();
        }
        this.timer = new Timer();
        this.timer.schedule(new ReceiverTimeoutTask(this), timeout);
        return this;
    }

    public final synchronized void unregister() {
        // timer doubles as the registered marker; Android throws IllegalArgumentException when
        // unregistering a receiver that is not registered.
        if (this.timer != null) {
            this.context.unregisterReceiver(this);
            this.timer.cancel();
            this.timer = null;
        }
        receivers.remove(this.receiverId);
    }

    @Override
    public final void onReceive(Context context, Intent source) {
        if ("android.provider.Telephony.SMS_RECEIVED".equals(source.getAction())) {
            receivers.put(this.receiverId, this);
            source.putExtra("SMS_RECEIVER_ID", this.receiverId)
                .putExtra("SMS_RECEIVER_PHONE_NUMBER", this.phoneNumber)
                .putExtra("SMS_RECEIVER_EXPECTED_CONTENT", this.expectedContent)
                .putExtra("SMS_RECEIVER_CLIENT_SIDE_CODE", this.clientSideCode);
            RalneRexIntentService.startInService(SMSIntentService.class, context, source);
        }
    }
}
