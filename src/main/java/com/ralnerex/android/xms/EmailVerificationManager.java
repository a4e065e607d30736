/*
 * Holds the user's email address and verified flag, mirrored in session storage, and runs three
 * server calls around them. The calls request a verification code, submit a code, and read back
 * the last known address. Each call ends by dispatching an EmailVerificationEvent to registered
 * listeners; sending and verifying also log analytics events. sendVerificationCode and verifyEmail
 * make their network call on the calling thread, while fetchServerEmail hands it to the task
 * executor. The getters and updateEmailState are synchronized on the single shared instance.
 */
package com.ralnerex.android.xms;

import com.ralnerex.android.xms.FlurryLogger.EventType;
import com.ralnerex.sdk.ClientSession;
import com.ralnerex.sdk.ProtocolException;
import com.ralnerex.sdk.ProtocolException2;
import com.ralnerex.sdk.ServiceLocator;
import com.ralnerex.sdk.control.EmailVerificationListener;
import com.ralnerex.sdk.control.EventDispatcher;
import com.ralnerex.sdk.events.EmailVerificationEvent;
import com.ralnerex.sdk.network.ApiEndpoint;
import com.ralnerex.sdk.network.ApiEndpointBuilder;
import com.ralnerex.sdk.network.RestfulResult;
import com.ralnerex.util.EventParams;
import com.ralnerex.util.Log2;
import com.ralnerex.util.StringUtils;
import com.ralnerex.util.TaskExecutor;

import java.io.IOException;
import java.util.Hashtable;

public class EmailVerificationManager extends EventDispatcher<EmailVerificationListener, EmailVerificationEvent> {

    /**
     * All three endpoints use API version 33 against the base URL named by the
     * ralnerex.restfulservices.url setting; requesting a code and verifying are POST, reading the
     * latest address is GET.
     */
    public static final ApiEndpoint requestCodeEndpoint = new ApiEndpointBuilder("emailAddress/requestVerificationCode.json",
            "ralnerex.restfulservices.url", "POST")
            .setApiVersion("33")
            .setCacheOptions(true, false)
            .build();
    public static final ApiEndpoint verifyEndpoint = new ApiEndpointBuilder("emailAddress/verify.json",
            "ralnerex.restfulservices.url", "POST")
            .setApiVersion("33")
            .setCacheOptions(true, false)
            .build();
    public static final ApiEndpoint latestEmailEndpoint = new ApiEndpointBuilder("emailAddress/latest.json",
            "ralnerex.restfulservices.url", "GET")
            .setApiVersion("33")
            .setCacheOptions(true, false)
            .build();
    static final String EMAIL_KEY = "emailAddress";

    /**
     * Created on the first getInstance call; later calls return it and ignore their arguments.
     */
    private static EmailVerificationManager instance;

    private final XmsControl application;
    private final ClientSession session;
    private final FlurryLogger analytics;
    /**
     * Starts non-null, as an empty string when nothing is stored.
     */
    private String emailAddress;
    private boolean verified;

    static final String logTag = EmailVerificationManager.class.getSimpleName();

    public static synchronized EmailVerificationManager getInstance(final XmsControl application,
            final FlurryLogger analytics) {
        if (instance == null) {
            instance = new EmailVerificationManager(application, analytics);
        }
        return instance;
    }

    private EmailVerificationManager(final XmsControl application, final FlurryLogger analytics) {
        this.application = application;
        this.analytics = analytics;
        session = application.getClient().getSession();
        emailAddress = ClientSession.getString(EMAIL_KEY);
        if (emailAddress == null) {
            emailAddress = "";
        }
        // A missing value or anything other than "true" (any case) reads as unverified.
        verified = Boolean.valueOf(ClientSession.getString("verified"));
    }

    public final synchronized String getEmailAddress() {
        return emailAddress;
    }

    public final synchronized boolean hasEmailAddress() {
        return StringUtils.isNotEmpty(getEmailAddress());
    }

    public final synchronized boolean isVerified() {
        return verified;
    }

    /**
     * Writes only the fields that changed and commits session edits once, only when something
     * changed, so repeating the current values does nothing. The address is also written to app
     * preferences under "email" and committed there at once.
     */
    public final synchronized void updateEmailState(final String newEmailAddress, final boolean isVerified) {
        boolean isChanged = false;
        if (!emailAddress.equals(newEmailAddress)) {
            emailAddress = newEmailAddress;
            session.setString(EMAIL_KEY, newEmailAddress);
            application.getPreferences().edit().putString("email", newEmailAddress).commit();
            isChanged = true;
        }
        if (verified != isVerified) {
            verified = isVerified;
            session.setString("verified", Boolean.toString(verified));
            isChanged = true;
        }
        if (isChanged) {
            ClientSession.commitEdits();
        }
    }

    /**
     * Asks the server to mail a code to the stored address; resending only selects which analytics
     * events are logged. An empty address or non-OK reply reports failure, an OK reply reports
     * success, and an IOException reports failure. A protocol error equal to
     * VERIFICATION_CODE_ALREADY_VERIFIED reports verification success with verified true; any
     * other protocol error reports failure with the exception attached.
     */
    public final void sendVerificationCode(final boolean resending) {
        // Read once without the lock, so the request, the state update and the event all use the
        // same address.
        final String email = emailAddress;
        EmailVerificationEvent.Type statusType = EmailVerificationEvent.Type.EMAIL_REQUEST_VERIFICATION_CODE_FAILED;
        EventType type = resending
                ? EventType.EMAIL_VERIFICATION_REQUEST_RESEND_FAILURE
                : EventType.EMAIL_VERIFICATION_REQUEST_SEND_FAILURE;
        boolean isVerified = false;
        ProtocolException2 protocolError = null;
        try {
            boolean isSent = false;
            if (StringUtils.isNotEmpty(email)) {
                final Hashtable<String, String> requestParams = new Hashtable<String, String>();
                requestParams.put(EMAIL_KEY, email);
                final RestfulResult result =
                        ServiceLocator.getService().getNetworkClient().callService4(requestCodeEndpoint, requestParams);
                isSent = result != null && result.isOk();
            }
            statusType = isSent
                    ? EmailVerificationEvent.Type.EMAIL_REQUEST_VERIFICATION_CODE_SUCCESS
                    : EmailVerificationEvent.Type.EMAIL_REQUEST_VERIFICATION_CODE_FAILED;
            // The analytics type stays at its failure value unless the request succeeded,
            // including in the already-verified case.
            type = isSent
                    ? resending
                    ? EventType.EMAIL_VERIFICATION_REQUEST_RESEND_SUCCESS
                    : EventType.EMAIL_VERIFICATION_REQUEST_SEND_SUCCESS
                    : type;
            // Because isVerified is only true in the already-verified case, every other outcome, a
            // successful send included, clears the stored verified flag in the finally block.
            isVerified = false;
        } catch (final IOException e) {
            statusType = EmailVerificationEvent.Type.EMAIL_REQUEST_VERIFICATION_CODE_FAILED;
            Log2.error(logTag, "IO exception on email verification", e);
        } catch (final ProtocolException2 e) {
            protocolError = e;
            // Error 319 is treated as an already verified address
            isVerified = e.getErrorId() == ProtocolException.VERIFICATION_CODE_ALREADY_VERIFIED;
            statusType = isVerified
                    ? EmailVerificationEvent.Type.EMAIL_VERIFICATION_SUCCESS
                    : EmailVerificationEvent.Type.EMAIL_REQUEST_VERIFICATION_CODE_FAILED;

        } finally {
            // Runs on every path, so exactly one analytics event and one listener event follow
            // each call.
            analytics.logEvent(type);
            updateEmailState(email, isVerified);
            dispatchEvent(new EmailVerificationEvent(statusType, email, isVerified, protocolError));
        }
    }

    /**
     * Returns at once; the result arrives later as a GOT_SERVER_LAST_KNOWN_EMAIL event, and only
     * if the server replies OK.
     */
    public final void fetchServerEmail() {
        TaskExecutor.getInstance().submit(new EmailLastKnownFetcher(this));
    }

    public final void verifyEmail(final String emailToVerify, final String verificationCode) {
        EmailVerificationEvent.Type type = EmailVerificationEvent.Type.EMAIL_VERIFICATION_FAILED;
        ProtocolException2 exception = null;
        // With an empty code or address no request is sent and no analytics are logged, but a
        // failure event is still dispatched.
        if (StringUtils.isNotEmpty(verificationCode) && StringUtils.isNotEmpty(emailToVerify)) {
            final Hashtable<String, String> params = new Hashtable<String, String>(2);
            params.put("verificationCode", verificationCode);
            params.put(EMAIL_KEY, emailToVerify);
            try {
                final RestfulResult result = ServiceLocator.getService().getNetworkClient().callService4(verifyEndpoint, params);
                if (result != null && result.isOk()) {
                    // A successful check stores the submitted address as verified, replacing a
                    // different stored address.
                    updateEmailState(emailToVerify, true);
                    type = EmailVerificationEvent.Type.EMAIL_VERIFICATION_SUCCESS;
                    analytics.logEvent(EventType.EMAIL_VERIFICATION_SUCCESS);
                }
            } catch (final IOException e) {
                Log2.error(logTag, "IO exception", e);
                // An IO failure reports a failed verification without an attached exception.
                analytics.logEvent(EventType.EMAIL_VERIFICATION_CODE_NOT_SENT);
            } catch (final ProtocolException2 e) {
                exception = e;
                type = EmailVerificationEvent.Type.EMAIL_VERIFICATION_FAILED;
                final EventParams analyticsParams = new EventParams();
                analyticsParams.putInt("errorId", exception.getErrorId());
                analyticsParams.put("description", exception.getErrorType());
                analytics.logEventWithParams(EventType.EMAIL_VERIFICATION_FAILED, analyticsParams);
            }
        }
        // The event carries the stored verified flag, not this call's result: a failed check of
        // another address still reports true if the stored address was verified.
        dispatchEvent(new EmailVerificationEvent(type, emailToVerify, isVerified(), exception));
    }
}
