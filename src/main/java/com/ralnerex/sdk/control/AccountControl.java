/*
 * Runs account operations for the client: push registration over the client's message channel, and
 * REST calls that upload Facebook or Google access tokens, fetch Google client parameters and
 * merge an old account into the current one. Authentication events from the network layer are
 * passed on to this model's listeners. A merge has two phases: mergeAccount calls the merge
 * endpoint, dispatches MERGE_IN_PROGRESS and waits on mergeLock until finishMerge clears
 * mergeInProgress or two minutes pass. finishMerge then uploads a token whose pending-scan flag is
 * set in ClientSession.
 */
package com.ralnerex.sdk.control;

import com.ralnerex.sdk.Action;
import com.ralnerex.sdk.ActionType;
import com.ralnerex.sdk.ClientSession;
import com.ralnerex.sdk.ProtocolException2;
import com.ralnerex.sdk.ResultCallback;
import com.ralnerex.sdk.events.AuthenticationEvent;
import com.ralnerex.sdk.network.ApiEndpoint;
import com.ralnerex.sdk.network.ApiEndpointBuilder;
import com.ralnerex.sdk.network.AuthenticationListener;
import com.ralnerex.sdk.network.RestServiceCaller;
import com.ralnerex.sdk.network.RestfulResult;
import com.ralnerex.util.Log2;

import java.io.IOException;
import java.util.Hashtable;

/**
 * Controller for the user account
 */
public final class AccountControl
        extends ClientBoundModel<AuthenticationEventListener, AuthenticationEvent>
        implements AuthenticationListener {


    /**
     * Each endpoint is built from a path, the property key that supplies its base URL and an HTTP
     * method, with an API version where one is set.
     */
    public static final ApiEndpoint facebookConnectParams = new ApiEndpointBuilder("facebook/fbconnectParams.json",
            "ralnerex.restfulservices.url", "GET").setCacheOptions(false, false).setApiVersion("6").build();

    public static final ApiEndpoint facebookUpload = new ApiEndpointBuilder("facebook/upload.json",
            "ralnerex.restfulservices.url", "POST").setApiVersion("2").build();

    public static final ApiEndpoint mergeSessions =
            new ApiEndpointBuilder("mergeSessions.json", "ralnerex.restfulservices.url", "GET").build();

    private static final ApiEndpoint deleteSession = new ApiEndpointBuilder("deleteSession.json",
            "ralnerex.restfulservices.url", "GET")
            .setApiVersion("10")
            .build();

    public static final ApiEndpoint googleUpload = new ApiEndpointBuilder("google/upload.json",
            "ralnerex.restfulservices.url", "POST").setApiVersion("10").build();

    public static final ApiEndpoint googleParams = new ApiEndpointBuilder("google/googleParams.json",
            "ralnerex.restfulservices.url", "GET").setCacheOptions(false, false).setApiVersion("10").build();


    /**
     * Written by mergeAccount and finishMerge only while holding mergeLock, which is also the
     * monitor the waiting merge sleeps on.
     */
    private boolean mergeInProgress;
    private final byte[] mergeLock = new byte[0];


    /**
     * Registers a push destination, if the session has a credential type.
     */
    public void registerPush(final String deviceToken, final String gcmSenderId, final ResultCallback callback) {
        getClient().getSession();
        // The session returned above is not used; the check goes through the static accessor.
        // Without a credential type nothing is sent and the callback is not handed on.
        if (ClientSession.getValue("Client.credential_type") != null) {
            Hashtable<String, String> parameters = new Hashtable<String, String>();
            parameters.put("e_pushdestination", deviceToken);
            // A null sender id just leaves out e_pushtype, but deviceToken must not be null,
            // because Hashtable.put throws NullPointerException on null values.
            if (gcmSenderId != null) {
                parameters.put("e_pushtype", gcmSenderId.toUpperCase());
            }

            Action pushRegistration = new Action(ActionType.pushSettings, parameters);
            pushRegistration.setCallback(callback);
            getClient().sendMessage(pushRegistration);
        }
    }

    @Override
    public void onAuthenticationEvent(AuthenticationEvent event) {
        super.dispatchEvent(event);
    }

    /**
     * Uploads the Facebook access token to the backend without sharing.
     */
    public RestfulResult uploadFacebookAccessToken(String accessToken) throws ProtocolException2, IOException {
        return sendFacebookAccessToken(accessToken, false);
    }

    public static RestfulResult sendFacebookAccessToken(String accessToken, final boolean share)
            throws ProtocolException2, IOException {

        Hashtable<String, String> parameters = new Hashtable<String, String>();
        parameters.put("facebookAccessToken", accessToken);
        parameters.put("share", String.valueOf(share));
        RestfulResult response = RestServiceCaller.getInstance().callService4(facebookUpload, parameters);

        // Exceptions from the call propagate. Only a non-null OK response writes null under the
        // Facebook pending-scan key that finishMerge checks, then commits it.
        if (response != null && response.isOk()) {
            ClientSession.putString("account_merge_facebook_pending_scan", null);
            ClientSession.commitEdits();
        }

        return response;
    }

    /**
     * Fetch Google client params
     */
    public RestfulResult fetchGoogleParams() throws ProtocolException2, IOException {
        Hashtable<String, String> parameters = new Hashtable<String, String>();
        getClient().getSession();
        // If either session lookup returns null, Hashtable.put throws NullPointerException before
        // any request is made.
        parameters.put("client_id", ClientSession.getValue("client_id"));
        getClient().getSession();
        parameters.put("client_secret", ClientSession.getValue("client_secret"));
        return RestServiceCaller.getInstance().callService4(googleParams, parameters);
    }

    /**
     * Uploads the Google access token to the backend.
     */
    public static RestfulResult uploadGoogleAccessToken(final String accessToken) throws ProtocolException2, IOException {
        final Hashtable<String, String> parameters = new Hashtable<String, String>();
        parameters.put("googleAccessToken", accessToken);
        final RestfulResult machineAccessTokenResult = RestServiceCaller.getInstance().
                callService4(googleUpload, parameters);
        return machineAccessTokenResult;
    }

    public void mergeAccount(String accessTokenName, final String oldAccountToken)
            throws ProtocolException2, IOException {
        Hashtable<String, String> parameters = new Hashtable<String, String>();
        parameters.put("oldAccountToken", oldAccountToken);
        // mergeLock is held for the whole merge except while wait() releases it, so finishMerge
        // can only run its locked part during the wait or before this block starts.
        synchronized (mergeLock) {
            ClientSession.putBoolean("account_merge_in_progress", true);
            ClientSession.commitEdits();

            final RestServiceCaller caller = RestServiceCaller.getInstance();
            // The response is ignored. If the call throws, account_merge_in_progress is reset
            // to false and the method exits with no event sent.
            boolean mergeCallSent = false;
            try {
                caller.callService4(mergeSessions, parameters);
                mergeCallSent = true;
            } finally {
                if (!mergeCallSent) {
                    ClientSession.putBoolean("account_merge_in_progress", false);
                    ClientSession.commitEdits();
                }
            }

            // If a finishMerge completes before this line, its cleared flag is overwritten here,
            // and this call then waits the full two minutes.
            mergeInProgress = true;
            super.dispatchEvent(new AuthenticationEvent(AuthenticationEvent.Type.MERGE_IN_PROGRESS));

            // wait up to two minutes or until the merge is completed
            long beginning = System.currentTimeMillis();
            long current = beginning;

            // The loop handles early wakeups by recomputing the remaining time on each pass.
            // Example: beginning 1000, a wake at 31000 with the merge still running gives a next
            // wait of 120000 + 1000 - 31000 = 90000 ms.
            while (mergeInProgress && (current - beginning) < 120000L) {
                try {
                    mergeLock.wait(120000L + beginning - current);
                } catch (InterruptedException e) {
                    // go on
                }
                current = System.currentTimeMillis();
            }

            if (mergeInProgress) {  // merge not completed in time, flag the scan as pending locally
                // Only "facebook" and "google" set a pending-scan flag; any other name, including
                // null, leaves nothing pending.
                if ("facebook".equals(accessTokenName)) {
                    ClientSession.putBoolean("account_merge_facebook_pending_scan", true);
                    ClientSession.commitEdits();
                } else if ("google".equals(accessTokenName)) {
                    ClientSession.putBoolean("account_merge_google_pending_scan", true);
                    ClientSession.commitEdits();
                }
            }
        }
    }

    /**
     * Finishes the account merge process and uploads a pending access token.
     */
    public void finishMerge() {
        synchronized (mergeLock) {
            mergeInProgress = false;
            ClientSession.putBoolean("account_merge_in_progress", false);
            ClientSession.commitEdits();

            // The lock is released before the uploads below, so a woken mergeAccount can reacquire
            // it and return without waiting on those network calls.
            mergeLock.notifyAll();
        }

        try {
            // At most one token is uploaded, and Facebook wins if both flags are set. The Google
            // flag is cleared here only after a non-null OK result.
            if (ClientSession.getBoolean("account_merge_facebook_pending_scan")) {
                sendFacebookAccessToken(ClientSession.getString("facebook_accessToken"), false);
            } else if (ClientSession.getBoolean("account_merge_google_pending_scan")) {
                RestfulResult googleResult = uploadGoogleAccessToken(ClientSession.getString("google_accessToken"));
                if (googleResult != null && googleResult.isOk()) {
                    ClientSession.putBoolean("account_merge_google_pending_scan", false);
                    ClientSession.commitEdits();
                }
            }
        } catch (ProtocolException2 e) {
            // A protocol error goes to the client's listener if one is set and is otherwise
            // dropped. I/O errors are only logged, so finishMerge throws neither checked
            // exception.
            if (getClient().getListener() != null) {
                getClient().getListener().accept(e);
            }
        } catch (IOException e) {
            Log2.logError("AccountControl", String.valueOf(e));
        }
    }
}
