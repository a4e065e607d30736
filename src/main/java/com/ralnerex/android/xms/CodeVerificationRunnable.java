/*
 * Checks an entered or received verification code with the server on a worker thread and moves the
 * registration on from the result: a match completes verification, a mismatch is handled like an
 * SMS timeout, and I/O or protocol failures go to the registration's error handlers.
 */
package com.ralnerex.android.xms;

import com.ralnerex.sdk.Client;
import com.ralnerex.sdk.ProtocolException2;

import java.io.IOException;

final class CodeVerificationRunnable implements Runnable {
  final RegistrationControl registration;
  final String code;

  CodeVerificationRunnable(final RegistrationControl registration, final String code) {
    this.registration = registration;
    this.code = code;
  }

  @Override
  public void run() {
    // Holding registration.lock keeps two of these runnables for the same registration from
    // verifying at once, and a code that arrives after the state left
    // REQUESTING_VERIFICATION_STATE is dropped.
    synchronized (registration.lock) {
      if (registration.getRegistrationState() != RegistrationControl.REQUESTING_VERIFICATION_STATE) {
        return;
      }
      try {
        registration.appComponent.getClient();
        final boolean status = Client.verifyPhoneNumber(registration.getFullPhoneNumber(), code);
        if (status) {
          registration.completeVerification();
        } else {
          registration.onTimeout();
        }
      } catch (final IOException e) {
        registration.handleConnectionError(e);
      } catch (final ProtocolException2 e) {
        registration.handleClientError(e);
      }
    }
  }
}
