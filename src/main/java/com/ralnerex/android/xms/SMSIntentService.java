/*
 * Reads the codes of incoming SMS messages for a registered SmsReceiver. Each intent carries the
 * receiver id, the expected phone number and content, the code to use for a matching message, and
 * the raw PDUs. A message that contains the expected text and comes from the expected number
 * yields the client-side code. When no expected text is found, the first run of 3 to 10 digits is
 * taken, but it counts only when no phone number is expected. A match is passed to the receiver's
 * listener and the receiver is unregistered.
 */
package com.ralnerex.android.xms;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.ralnerex.android.commons.RalneRexIntentService;
import com.ralnerex.util.Log2;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SMSIntentService extends RalneRexIntentService {

    private static final String tag = SMSIntentService.class.getSimpleName();

    /**
     * Example: "Your code is 4821." gives group 1 "4821". A run longer than 10 digits yields only
     * its first 10, because the quantifier is greedy.
     */
    private final Pattern codePattern = Pattern.compile("\\D?(\\d{3,10})\\D*");

    public SMSIntentService() {
        super(SMSIntentService.class.getName());
    }

    @Override
    protected final void handleIntent(Context context, Intent intent) {

        final Bundle bundle = intent.getExtras();
        // Bundle.getInt returns 0 when the id extra is absent, and that id is then looked up like
        // any other.
        final SmsReceiver smsReceiver = SmsReceiver.getReceiver(bundle.getInt("SMS_RECEIVER_ID"));

        if (smsReceiver != null) {

            final String phoneNumber = bundle.getString("SMS_RECEIVER_PHONE_NUMBER");
            final String expectedText = bundle.getString("SMS_RECEIVER_EXPECTED_CONTENT");
            final String clientSMSContent = bundle.getString("SMS_RECEIVER_CLIENT_SIDE_CODE");
            final SmsReceiverListener listener = smsReceiver.getListener();

            final Object[] pdus = (Object[]) bundle.get("pdus");

            if (pdus != null) {

                String messageCode = null;
                for (Object pdu : pdus) {
                    final SmsMessage smsMessage = SmsMessage.createFromPdu((byte[]) pdu);
                    final String messageBody = smsMessage.getDisplayMessageBody();
                    final String sender = smsMessage.getOriginatingAddress();

                    boolean rightMessage = false;

                    if (messageBody != null) {
                        // The expected text must appear in the body, and the sender must equal the
                        // phone number exactly, with no normalization.
                        if (expectedText != null && messageBody.contains(expectedText)) {
                            if (phoneNumber != null && phoneNumber.equals(sender)) {
                                messageCode = clientSMSContent;
                                rightMessage = true;
                            } else {
                                FlurryLogger.getInstance().logError("Client SMS received when backend SMS expected", "Phone number: " + sender, tag);
                            }
                        } else {
                            final Matcher matcher = codePattern.matcher(messageBody.trim());
                            if (matcher.find()) {
                                messageCode = matcher.group(1);
                                // A numeric code is accepted only when no phone number was
                                // expected.
                                rightMessage = (phoneNumber == null);
                            }
                        }
                    }

                    // Runs once per matching PDU; the loop keeps going after unregister, so later
                    // matching PDUs in the same intent notify the listener again.
                    if (rightMessage) {
                        Log2.debug(tag, "SMS received");
                        listener.onCodeReceived(messageCode);
                        smsReceiver.unregister();
                    }
                }
            } else {
                Log2.logError(tag, "SMS pdus missed");
            }
        } else {
            Log2.logError(tag, "SMSReceiver not found with id : " + bundle.getInt("SMS_RECEIVER_ID"));
        }
    }
}
