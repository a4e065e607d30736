package com.ralnerex.android.xms;

import android.content.SharedPreferences;

import com.ralnerex.android.commons.SmsUtils;
import com.ralnerex.sdk.Client;
import com.ralnerex.sdk.ClientSession;
import com.ralnerex.sdk.ProtocolException;
import com.ralnerex.sdk.ProtocolException2;

import java.io.IOException;

/**
 * Background registration step: prepares the client session, then starts verification of the full
 * phone number either directly or through an SMS.
 */
final class RegistrationVerifyTask implements Runnable {
    final RegistrationControl owner;
    final boolean resend;

    RegistrationVerifyTask(RegistrationControl owner, boolean resend) {
        this.owner = owner;
        this.resend = resend;
    }

    @Override
    public final void run() {
        // When SMS service is not ready the client is never contacted and the state goes straight
        // to 10.
        if (SmsUtils.isSmsServiceReady()) {
            Client client = this.owner.appComponent.getClient();

            try {
            	client.getSession();
                // With no access token the client registers and then logs out before the user's
                // name (held in deviceId) is uploaded.
                if (ClientSession.getValue("access_token") == null) {
                    client.ensureRegistered();
                    client.logOut();
                }
                client.getEventBus().setFullName(this.owner.deviceId);

                // Only state 1 starts a verification; in any other state the task only uploads the
                // name.
                if (this.owner.getRegistrationState() == 1) {
                    String fullPhoneNumber = this.owner.getFullPhoneNumber();
                    // A resend only asks for the code again, skipping the connect and the direct
                    // check.
                    if (resend) {
                        this.owner.requestVerificationCode(fullPhoneNumber, resend);
                    } else {
                    	client.connectSynchronously();
                        SharedPreferences sharedPreferences = this.owner.appComponent.getPreferences();
                        FlurryLogger flurryTracker = FlurryLogger.getInstance();
                        // smsRequested records the path taken: false with state 4 when verified
                        // directly, true with state 14 when an SMS is awaited.
                        if (client.verifyDirectly(fullPhoneNumber)) {
                            this.owner.smsRequested = false;
                            RegistrationLogger.logVerificationStarted(RegistrationLogger.VerificationType.NEW_WITHOUT_SMS, sharedPreferences, flurryTracker);
                            this.owner.setRegistrationState(4);
                        } else {
                            this.owner.smsRequested = true;
                            RegistrationLogger.logVerificationStarted(RegistrationLogger.VerificationType.NEW_WITH_SMS, sharedPreferences, flurryTracker);
                            this.owner.setRegistrationState(14);
                        }
                    }
                }
            } catch (IOException ioException) {
                this.owner.handleConnectionError(ioException);
            } catch (ProtocolException2 protocolException) {
                // Error 319 completes verification rather than being reported as a client error.
                if (protocolException.getErrorId() == ProtocolException.VERIFICATION_CODE_ALREADY_VERIFIED) {
                    this.owner.completeVerification();
                } else {
                    this.owner.handleClientError(protocolException);
                }
            }
        } else {
            this.owner.setRegistrationState(10);
        }
    }
}
