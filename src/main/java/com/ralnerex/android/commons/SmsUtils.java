package com.ralnerex.android.commons;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.ralnerex.util.Log2;
import com.ralnerex.util.StringUtils;

import java.util.List;

/**
 * Utilities class for text messages (SMS).
 */
public final class SmsUtils {

    /**
     * init() must run before isPhoneCapable() or isSmsServiceReady(). Until then appContext is
     * null and those calls throw NullPointerException.
     */
    private static Context appContext;
    
    static PhoneStateListener phoneStateListener;
    static ServiceState lastServiceState;
    static Boolean phoneCapable;
    /**
     * Zero-length array used only as the monitor for lastServiceState, shared with
     * ServiceStateListener.
     */
    static final byte[] lock = new byte[0];
    
    /**
     * Initializes the SMS utilities by storing the application {@link Context}.
     * 
     * @param context the application {@link Context}.
     */
    public static void init(Context context) {
        appContext = context;
        
        // The listener is created on the main looper's thread. Until that posted runnable runs,
        // phoneStateListener is null and isSmsServiceReady() skips the wait.
        final Handler mainHandler = new Handler(appContext.getMainLooper());
        mainHandler.post(new PhoneStateListenerInstaller());
    }

    public static boolean isPhoneCapable() {
        // Computed once and cached. CDMA always counts, GSM only with a SIM present, and any other
        // type is false. ServiceStateListener may later set it to TRUE.
        if (phoneCapable == null) {
            final TelephonyManager tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
            phoneCapable = tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA
                    || (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM && tm.getSimState() != TelephonyManager.SIM_STATE_ABSENT);
        }
        return phoneCapable;
    }

    /**
     * Returns whether the phone is currently connected to the operator or not,
     * assuming it is when the service state stays unknown.
     * 
     * @return whether the phone is currently connected to the operator or not.
     */
    public static boolean isSmsServiceReady() {
        final TelephonyManager tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);

        ServiceState currentServiceState = getLastServiceState();
        // Only waits when a listener exists and the known state is missing or not in service.
        if (phoneStateListener != null && (currentServiceState == null || currentServiceState.getState() != ServiceState.STATE_IN_SERVICE)) {
            Log2.debug("SmsUtils", "retrieving the ServiceState...");

            // request for update
            tm.listen(phoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE);
            
            // Waits at most 10 × 500 ms, about 5 s, for a first state. If a state is already
            // stored, no wait happens and that state is used.
            synchronized (lock) {
                int i = 0;
                while (lastServiceState == null) {
                    if (i++ < 10) {
                        Log2.debug("SmsUtils", "waiting for service state... " + i);
                        try {
                            lock.wait(500);
                        } catch (InterruptedException ie) {
                            // do nothing
                        }
                    } else {
                        break;
                    }
                }
                Log2.debug("SmsUtils", "STOP waiting... " + lastServiceState);
                currentServiceState = lastServiceState;
            }
            
            // unregister the phone listener
            tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }

        boolean serviceReady;
        
        // CDMA is always ready and a missing SIM never is. Otherwise an unknown (null) state
        // counts as ready.
        if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
            serviceReady = true;
        } else if (tm.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
            serviceReady = false;
        } else {
            Log2.debug("SmsUtils", "currentServiceState --> " + currentServiceState);
            serviceReady = currentServiceState == null || currentServiceState.getState() == ServiceState.STATE_IN_SERVICE;
        }
        
        return serviceReady;
    }
    
    private static ServiceState getLastServiceState() {
        synchronized (lock) {
            return lastServiceState;
        }
    }

    /**
     * Sends a text message.
     * 
     * @param recipient the recipient of the message.
     * @param body the body of the message
     * @param context the {@link Context} of the activity
     * @param callback the callback for the operation results 
     */
    public static void sendSms(String recipient, String body,
            Context context, SmsResultCallback callback) {
        // The receiver is registered before sending so the sent broadcast can reach it.
        final SmsSentReceiver smsReceiver = new SmsSentReceiver(callback);
        // register BroadcastReceiver to listen X_SMS_SENT
        context.registerReceiver(smsReceiver, new IntentFilter("XMS_SMS_SENT_INTENT_ACTION"));
        
        try {
            final SmsManager smsManager = SmsManager.getDefault();
            
            final Intent sentIntent = new Intent("XMS_SMS_SENT_INTENT_ACTION");
            
            // Request code 1 and flags 0 make every send share one PendingIntent, matched by its
            // action.
            final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, sentIntent, 0);
            smsManager.sendTextMessage(recipient, null, body, pendingIntent, null);
        } catch (Exception e) {
            // failed to send sms, unregister BroadcastReceiver and call onSendError
            context.unregisterReceiver(smsReceiver);
            // onSendError means the message was never handed to SmsManager. onSendFailed reports a
            // failure after handover.
            callback.onSendError();
        }
    }

    /**
     * Opens a new messaging compose view letting the user compose a message to
     * the passed recipients.
     *
     * @param body the body of the message
     * @param recipients the message recipients
     * @param context the {@link Context} of the activity
     */
    public static void composeSms(String body, List<String> recipients, Context context) {
        // Non-empty recipients are joined with ';', leaving a trailing ';'. An empty list gives a
        // bare "sms:" URI.
        StringBuilder uri = new StringBuilder("sms:");
        for (String recipient : recipients) {
            if (StringUtils.isNotEmpty(recipient)) {
                uri.append(recipient);
                uri.append(";");
            }
        }
        
        final Intent smsIntent = new Intent(Intent.ACTION_VIEW);
        smsIntent.setType("vnd.android-dir/mms-sms");
        smsIntent.setData(Uri.parse(uri.toString()));
        smsIntent.putExtra("sms_body", body);
        smsIntent.putExtra("exit_on_sent", true);
        // NEW_TASK lets this start from a non-Activity context.
        smsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(smsIntent);
    }
}
