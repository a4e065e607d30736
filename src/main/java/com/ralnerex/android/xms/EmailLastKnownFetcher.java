/*
 * Background job that asks the server for the account's last known email address and its verified
 * flag. It stores them in the manager and tells the manager's listeners. A non-OK reply is ignored
 * without logging. IO or protocol failures are logged and leave the stored state unchanged with no
 * event dispatched.
 */
package com.ralnerex.android.xms;

import com.ralnerex.sdk.ProtocolException2;
import com.ralnerex.sdk.ServiceLocator;
import com.ralnerex.sdk.events.EmailVerificationEvent;
import com.ralnerex.sdk.network.RestfulResult;
import com.ralnerex.util.Log2;

import java.io.IOException;

final class EmailLastKnownFetcher implements Runnable {

    final EmailVerificationManager manager;

    EmailLastKnownFetcher(final EmailVerificationManager emailVerificationManager) {
        manager = emailVerificationManager;
    }

    @Override
    public void run() {
        try {
            final RestfulResult result =
                    ServiceLocator.getService()
                            .getNetworkClient()
                            .callService5(EmailVerificationManager.latestEmailEndpoint);
            if (result.isOk()) {
                String email = result.getValue(EmailVerificationManager.EMAIL_KEY);
                // A missing address is stored as an empty string, matching how the manager treats
                // an unset address.
                if (email == null) {
                    email = "";
                }
                // A missing value or any text other than "true" (any case) counts as unverified.
                boolean isVerified = Boolean.valueOf(result.getValue("verified"));
                // The stored state is updated before listeners hear of it, so a listener reading
                // the manager sees the new values.
                manager.updateEmailState(email, isVerified);
                manager.dispatchEvent(new EmailVerificationEvent(EmailVerificationEvent.Type.GOT_SERVER_LAST_KNOWN_EMAIL,
                        email,
                        isVerified,
                        null));
            }
        } catch (final IOException e) {
            Log2.error(EmailVerificationManager.logTag, "IO exception", e);
        } catch (final ProtocolException2 e) {
            Log2.error(EmailVerificationManager.logTag, "PE exception", e);
        }
    }
}
