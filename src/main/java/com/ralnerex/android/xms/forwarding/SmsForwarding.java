package com.ralnerex.android.xms.forwarding;

import com.ralnerex.android.xms.PersistentVars;
import com.ralnerex.sdk.ActionResult;
import com.ralnerex.sdk.ClientSession;
import com.ralnerex.sdk.ConfigInfo;
import com.ralnerex.sdk.events2.BusProvider;
import com.ralnerex.sdk.network.RestfulResult;
import com.ralnerex.util.Log2;
import com.ralnerex.util.StreamUtils;
import com.ralnerex.util.TaskExecutor;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

public class SmsForwarding {

    private static final String TAG = SmsForwarding.class.getSimpleName();

    /**
     * A present e_virtual_number turns forwarding on with that number. A missing one turns it off.
     */
    public static void applyConfig(final ActionResult config) {
        final String vn = config.getValue("e_virtual_number");
        if (vn != null) {
            enableForwarding(vn);

        } else {
            disableForwarding();
        }
    }

    /**
     * Follows the same rule as applyConfig, but a null or failed response changes nothing, so a
     * server error never disables forwarding.
     */
    public static void applyServerResponse(final RestfulResult response) {
        if (response != null && response.isOk()) {
            final String vn = response.getValue("e_virtual_number");
            if (vn != null) {
                enableForwarding(vn);

            } else {
                disableForwarding();
            }
        }
    }

    /**
     * The number is committed before the flag is set and the state is posted, so a subscriber that
     * calls getForwardingNumber sees the new value.
     */
    private static void enableForwarding(final String vn) {
        Log2.info(TAG, "SMS forwarding enabled. VN: " + vn);

        ClientSession.putString("PROPERTY_SMS_FORWARDING_NUMBER", vn);
        ClientSession.commitEdits();

        PersistentVars.setSmsForwardingEnabled(true);
        BusProvider.post(ForwardingState.forwardingTo(vn));
    }

    /**
     * Only the flag and the posted state change. The stored number is left in the session.
     */
    private static void disableForwarding() {
        Log2.info(TAG, "SMS forwarding disabled");

        PersistentVars.setSmsForwardingEnabled(false);
        BusProvider.post(ForwardingState.notForwarding());
    }

    public static boolean isEnabled() {
        return PersistentVars.isSmsForwardingEnabled();
    }

    /**
     * Can still return the last number after forwarding is disabled, so check isEnabled first.
     */
    public static String getForwardingNumber() {
        return ClientSession.getString("PROPERTY_SMS_FORWARDING_NUMBER");
    }

    /**
     * Runs the request on the task executor. The outcome arrives on the bus as a
     * FeatureStatusResult.
     */
    public static void updateFeatureStatus(final boolean receiveSms, final String fromNumber) {
        final FeatureStatusTask task = new FeatureStatusTask(receiveSms, fromNumber);
        TaskExecutor.getInstance().submit(task);
    }

    /**
     * Blocking network call, reached through FeatureStatusTask. Returns true only for HTTP 200.
     * Encoding, URL and I/O failures all return false.
     */
    static boolean sendFeatureStatus(final boolean receiveSms, final String fromNumber) {
        HttpURLConnection con = null;
        try {
            final String text = receiveSms ? "XMS ON" : "XMS OFF";
            Log2.debug(TAG, "Setting feature status on BE: " + text);
            // fromNumber must not be null: URLEncoder then throws NullPointerException, which none
            // of the catches below handle.
            final String surl = ConfigInfo.getProperty("ralnerex.restfulservices.url") + "/smstest/36/registration.json" +
                                "?from=" + URLEncoder.encode(fromNumber, "UTF-8") +
                                "&body=" + URLEncoder.encode(text, "UTF-8") +
                                "&client_id=" + ClientSession.getString("client_id") +
                                "&access_token=" + URLEncoder.encode(ClientSession.getString("access_token"), "UTF-8");
            final URL url = new URL(surl);
            con = (HttpURLConnection)url.openConnection();
            con.setRequestMethod("POST");
            // The body is read before the status. For an error status, getInputStream throws
            // IOException, so those responses reach the catch and return false.
            final String rsp = new String(StreamUtils.readAll(con.getInputStream(), true));
            final int code = con.getResponseCode();
            Log2.debug(TAG, "BE RSP: (" + code + ") " + rsp);

            return code == HttpsURLConnection.HTTP_OK;

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return false;

        } catch (MalformedURLException e) {
            e.printStackTrace();
            return false;

        } catch (IOException e) {
            e.printStackTrace();
            return false;

        } finally {
            // Runs on every path, including failures, so the connection is always released.
            if (con != null) {
                con.disconnect();
            }
        }
    }

    /**
     * Fire and forget: the result of sendReceivedSms is never looked at.
     */
    public static void reportReceivedSms(final String from, final String text) {
        final SmsReceivedTask task = new SmsReceivedTask(from, text);
        TaskExecutor.getInstance().submit(task);
    }

    /**
     * Uses the same request and error handling as sendFeatureStatus. The to field is the stored
     * forwarding number.
     */
    public static boolean sendReceivedSms(final String from, final String text) {
        HttpURLConnection con = null;
        try {
            final String surl = ConfigInfo.getProperty("ralnerex.restfulservices.url") + "/smstest/36/smsReceived.json" +
                                "?from=" + URLEncoder.encode(from, "UTF-8") +
                                "&to=" + URLEncoder.encode(ClientSession.getString("PROPERTY_SMS_FORWARDING_NUMBER"), "UTF-8") +
                                "&body=" + URLEncoder.encode(text, "UTF-8") +
                                "&client_id=" + ClientSession.getString("client_id") +
                                "&access_token=" + URLEncoder.encode(ClientSession.getString("access_token"), "UTF-8");
            final URL url = new URL(surl);
            con = (HttpURLConnection)url.openConnection();
            con.setRequestMethod("POST");
            final String rsp = new String(StreamUtils.readAll(con.getInputStream(), true));
            final int code = con.getResponseCode();
            Log2.debug(TAG, "BE RSP: (" + code + ") " + rsp);

            return code == HttpsURLConnection.HTTP_OK;

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return false;

        } catch (MalformedURLException e) {
            e.printStackTrace();
            return false;

        } catch (IOException e) {
            e.printStackTrace();
            return false;

        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

}
