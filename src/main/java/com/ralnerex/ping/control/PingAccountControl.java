package com.ralnerex.ping.control;

import com.ralnerex.sdk.ClientSession;
import com.ralnerex.sdk.ProtocolException;
import com.ralnerex.sdk.control.AccountControl;
import com.ralnerex.sdk.events.AuthenticationEvent;
import com.ralnerex.sdk.network.RESTfulResult;
import com.ralnerex.sdk.network.RESTfulServiceFactory;
import com.ralnerex.util.EnhancedJSONObjectWrapper;
import com.ralnerex.util.Log;

import java.io.IOException;
import java.util.Hashtable;

import org.json.me.JSONException;
import org.json.me.JSONObject;

/**
 * Extended version of AccountControl with Facebook integration and account merging.
 */
public class PingAccountControl extends AccountControl {
    private static final String TAG = "PingAccountControl";
    
    public static final String FACEBOOK_ID = "facebook_id";
    public static final String FACEBOOK_APPID = "facebook_appid";
    public static final String FACEBOOK_ACCESSTOKEN = "facebook_accessToken";

    // Session property constants used for keeping track of merge status to handle
    // Facebook friend scanning in case when user restarts app right after merge
    public static final String ACCOUNT_MERGE_FACEBOOK_PENDING_SCAN = "account_merge_facebook_pending_scan";
    public static final String ACCOUNT_MERGE_IN_PROGRESS = "account_merge_in_progress";

    private static final long MERGE_TIMEOUT = 120000L; // 2 minutes

    public static final RESTfulServiceFactory.MethodType FBCONNECT_PARAMS_JSON = RESTfulServiceFactory.MethodTypeBuilder.create(
            "facebook/fbconnectParams.json", "json", "ralnerex.restfulservices.url",
            "GET", false, false, true);

    public static final RESTfulServiceFactory.MethodType FBCONNECT_UPLOAD_JSON = RESTfulServiceFactory.MethodTypeBuilder.create(
            "facebook/upload.json", "json", "ralnerex.restfulservices.url", "POST",
            "application/x-www-form-urlencoded; charset=UTF-8", "2", true, true, true);

    public static final RESTfulServiceFactory.MethodType INVITE_FACEBOOK_JSON = RESTfulServiceFactory.MethodTypeBuilder.create(
            "invite/facebook.json", "json", "ralnerex.restfulservices.url", "POST",
            "application/x-www-form-urlencoded; charset=UTF-8", "4", true, true, true);

    public static final RESTfulServiceFactory.MethodType MERGE_ACCOUNTS_JSON = RESTfulServiceFactory.MethodTypeBuilder.create(
            "mergeSessions.json", "json", "ralnerex.restfulservices.url", "GET",
            "application/x-www-form-urlencoded; charset=UTF-8", "1", true, true, true);

    /**
     * A fixed set of instances with a private constructor, so only these three contexts exist.
     * Each name is sent as the "context" parameter.
     */
    public static final class FacebookContext {
        public static final FacebookContext DISCOVERY = new FacebookContext("discovery");
        public static final FacebookContext SHARE = new FacebookContext("share");
        public static final FacebookContext DISCOVERY_SHARE = new FacebookContext("discovery_share");

        private final String name;

        private FacebookContext(String cName) {
            this.name = cName;
        }

        protected String getName() {
            return name;
        }
    }

    private boolean mergeInProgress;
    /**
     * A private lock object, so code outside this class cannot synchronize on it or send
     * notifications through it.
     */
    private final byte[] MERGE_LOCK = new byte[0];

    /**
     * Starts Facebook friend scanning.
     *
     * @param fbAccessToken Facebook access token.
     *
     * @throws ProtocolException if protocol error occur.
     * @throws IOException if transport is unavailable.
     */
    public RESTfulResult scanFacebookFriends(String fbAccessToken) throws ProtocolException, IOException {
        return scanFacebookFriends(fbAccessToken, false);
    }

    /**
     * Starts Facebook friend scanning.
     *
     * @param fbAccessToken Facebook access token.
     * @param shareFacebookFriends indicates to server whether it should share info about discovered
     *        Facebook friends with other users.
     *
     * @throws ProtocolException if protocol error occur.
     * @throws IOException if transport is unavailable.
     */
    public RESTfulResult scanFacebookFriends(String fbAccessToken, boolean shareFacebookFriends)
            throws ProtocolException, IOException {

        Hashtable params = new Hashtable();
        // Hashtable rejects null values, so fbAccessToken must not be null.
        params.put("facebookAccessToken", fbAccessToken);
        // The flag is sent as the string "true" or "false".
        params.put("share", String.valueOf(shareFacebookFriends));

        RESTfulServiceFactory factory = RESTfulServiceFactory.getRESTfulServiceFactory();
        RESTfulResult result = factory.callService(FBCONNECT_UPLOAD_JSON, getClient().getClientSession(), params);

        if (result != null && result.isOk()) {
            // Scan succeeded, so no pending scan is left
            getClient().getClientSession()
                    .setProperty(ACCOUNT_MERGE_FACEBOOK_PENDING_SCAN, null)
                    .persist();
        }

        return result;
    }

    /**
     * Invokes a service call to get fbconnect parameters.
     * The additional context parameter defines which action the connection is made for.
     *
     * @param context the context for which the parameters are retrieved.
     * @return the result of the call.
     * @throws com.ralnerex.sdk.ProtocolException if an error occurs.
     * @throws IOException If a transport error occurs.
     */
    public RESTfulResult requestFBConnectParams(FacebookContext context)
            throws ProtocolException, IOException {
        Hashtable parameters = new Hashtable();
        // Both session properties must be set, because Hashtable.put throws on a null value.
        parameters.put("client_id", getClient().getClientSession().getProperty("client_id"));
        parameters.put("client_secret", getClient().getClientSession().getProperty("client_secret"));
        parameters.put("context", context.getName());
        RESTfulServiceFactory factory = RESTfulServiceFactory.getRESTfulServiceFactory();
        return factory.callService(FBCONNECT_PARAMS_JSON, getClient().getClientSession(), parameters);
    }

    /**
     * Sends invitation to FB contact.
     *
     * @param contactFacebookId The facebook id of the contact to be invited.
     * 
     * @return <code>true</code> if the response contains no invitation errors.
     * @throws com.ralnerex.sdk.ProtocolException if an error occurs.
     * @throws IOException if a transport error occurs.
     */
    public boolean inviteContactByFacebook(String contactFacebookId)
            throws ProtocolException, IOException {

        Log.d(TAG, "Inviting contact by Facebook: " + contactFacebookId);

        Hashtable params = prepareInviteParams(InvitationControl.InvitationType.FACEBOOK, contactFacebookId);

        // The client is connected before the invite call is made.
        getClient().connectSynchronously();

        RESTfulServiceFactory factory = RESTfulServiceFactory.getRESTfulServiceFactory();
        RESTfulResult result = factory.callService(INVITE_FACEBOOK_JSON, getClient().getClientSession(), params);

        JSONObject response;
        try {
            response = new JSONObject(result.getResult());
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        JSONObject errors = null;
        try {
            // getJSONObject throws JSONException for a missing key. When "invitationErrors" is
            // absent, errors stays null and the method returns true.
            errors = response.getJSONObject("invitationErrors");
            if (errors != null) {
                // If there is no entry for this contact but other entries exist, the JSONException
                // is swallowed and the method returns false.
                JSONObject error = errors.getJSONObject(contactFacebookId);
                if (error != null) {
                    // An error entry for this contact escapes as a ProtocolException, because the
                    // catch below only swallows JSONException.
                    ProtocolException exception = ProtocolException.Builder.create(new EnhancedJSONObjectWrapper(error));
                    throw exception;
                }
            }
        } catch (JSONException ignore){
        }
        // No error object in the response means the invitation went through
        if (errors == null) {
            return true;
        }
        return errors.length() == 0;
    }

    /**
     * Prepares parameter table for invite REST service.
     *
     * @param type invitation type.
     * @param identifier contact id.
     * 
     * @return parameter Hashtable.
     */
    private Hashtable prepareInviteParams(InvitationControl.InvitationType type, String identifier) {
        Hashtable params = new Hashtable();
        ClientSession session = getClient().getClientSession();
        String name = session.getProperty("name");
        String phone = session.getProperty("telephoneNumber");

        params.put("name", name);
        // This guard exists because Hashtable rejects null values. The phone number is optional,
        // but the name and the stored Facebook access token must be present.
        if (phone != null) params.put("telephoneNumber", phone);

        if (type == InvitationControl.InvitationType.FACEBOOK) {
            params.put("inviteeFacebookIds", identifier);
            params.put("facebookAccessToken", session.getProperty("facebook_accessToken"));
        } else {
            // Only FACEBOOK invitations are supported. Any other type fails before a request is
            // built.
            throw new IllegalArgumentException("Unsupported invitation type: " + type);
        }
        return params;
    }

    /**
     * Starts account merge and waits until it is finished or the timeout expires.
     *
     * @param oldToken session token generated for unmerged user
     *
     * @throws ProtocolException if protocol error occur while merging.
     * @throws IOException if connection error occur while merging.
     */
    public void startMerge(String oldToken) throws ProtocolException, IOException {
        Hashtable parameters = new Hashtable();
        parameters.put("oldAccountToken", oldToken);
        
        synchronized (MERGE_LOCK) {
            // Set flag about merge in progress
            getClient().getClientSession()
                    .setProperty(ACCOUNT_MERGE_IN_PROGRESS, "true")
                    .persist();

            RESTfulServiceFactory factory = RESTfulServiceFactory.getRESTfulServiceFactory();
            boolean mergeCallSent = false;
            try {
                factory.callService(MERGE_ACCOUNTS_JSON, getClient().getClientSession(), parameters);
                mergeCallSent = true;
            } finally {
                if (!mergeCallSent) {
                    getClient().getClientSession()
                            .setProperty(ACCOUNT_MERGE_IN_PROGRESS, null)
                            .persist();
                }
            }

            // Setting the flag only after the service call is fine because this thread still holds
            // MERGE_LOCK. mergeFinished() cannot reset the flag until MERGE_LOCK.wait() releases
            // the lock.
            mergeInProgress = true;
            notifyAuthenticationStateChanged(new AuthenticationEvent(AuthenticationEvent.Type.MERGE_IN_PROGRESS));

            // Block until mergeFinished() is called or the timeout expires
            long time = System.currentTimeMillis();
            final long startTime = time;
            // The loop re-checks both the flag and the elapsed time, so a spurious wakeup or an
            // interrupt only recomputes the remaining wait and never ends the wait early.
            while (mergeInProgress && (time - startTime < MERGE_TIMEOUT)) {
                try {
                    // The remaining wait is always positive here because the loop condition keeps
                    // the elapsed time under MERGE_TIMEOUT. For example, 30000 ms after the start
                    // it waits 120000 + 0 - 30000 = 90000 ms. A value of 0 would wait forever.
                    MERGE_LOCK.wait(MERGE_TIMEOUT + startTime - time);
                } catch (InterruptedException ignored) {
                }
                time = System.currentTimeMillis();
            }

            // Merge still in progress?
            // Set flag about merge is not completed in session and execute Facebook friend
            // scanning after restart
            if (mergeInProgress) {
                // On timeout the scan is deferred. mergeFinished() runs it later, and
                // scanFacebookFriends() clears this property once the scan succeeds.
                getClient().getClientSession()
                        .setProperty(ACCOUNT_MERGE_FACEBOOK_PENDING_SCAN, "true")
                        .persist();
            }
        }
    }

    /**
     * Cancels blocking in startMerge() method and runs a pending Facebook friend scan, if any.
     */
    public void mergeFinished() {
        synchronized (MERGE_LOCK) {
            mergeInProgress = false;
            getClient().getClientSession()
                    .setProperty(ACCOUNT_MERGE_IN_PROGRESS, null)
                    .persist();
            MERGE_LOCK.notifyAll();
        }

        // The scan runs outside MERGE_LOCK, so the thread waiting in startMerge() can resume
        // without waiting for this network call.
        if (getClient().getClientSession().getProperty(ACCOUNT_MERGE_FACEBOOK_PENDING_SCAN)
                != null) {
            try {
                scanFacebookFriends(getClient().getClientSession().getProperty(FACEBOOK_ACCESSTOKEN));
            } catch (ProtocolException e) {
                if (getClient().getProtocolExceptionHandler() != null) {
                    getClient().getProtocolExceptionHandler().handleProtocolException(e);
                }
            } catch (IOException e) {
                Log.e(TAG, String.valueOf(e));
            }
        }
    }

}
