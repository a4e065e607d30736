/*
 * Maps the outcome of a Facebook login onto the registration flow. On success it checks whether
 * the entered full phone number is among the client's verified numbers. If it is, it stores the
 * device id as the full name and completes verification; otherwise it restarts registration with
 * true. Cancellation, failure and I/O outcomes become the mismatch, unknown-error and
 * connection-error states.
 */
package com.ralnerex.android.xms;

import com.ralnerex.android.fbconnect.AbstractFBConnectXMSAuthorization;
import com.ralnerex.android.xms.helpers.ActivityHolder;
import com.ralnerex.sdk.ProtocolException2;

import java.io.IOException;

final class FacebookAuthorization extends AbstractFBConnectXMSAuthorization {
  final RegistrationControl registration;

  FacebookAuthorization(final RegistrationControl registration, final ActivityHolder activity) {
    super(activity);
    this.registration = registration;
  }

  @Override
  protected void onResult(final AbstractFBConnectXMSAuthorization.FbResult result) {
    switch (result) {
    case SUCCEEDED:
      try {
        if (registration.appComponent.getClient().getVerifiedNumbers().contains(registration.getFullPhoneNumber())) {
          registration.appComponent.getClient().getEventBus().setFullName(registration.deviceId);
          registration.completeVerification();
        } else {
          // beginRegistration does nothing if a request is already in
          // REQUESTING_VERIFICATION_STATE.
          registration.beginRegistration(true);
        }
      } catch (final ProtocolException2 e) {
        registration.handleClientError(e);
      } catch (final IOException e) {
        registration.handleConnectionError(e);
      }
      break;
    case NOTREGISTERED:
      registration.beginRegistration(true);
      break;
    case CANCELLED:
      registration.setRegistrationState(RegistrationControl.FACEBOOK_NUMBER_MISMATCH_STATE);
      break;
    case FAILED:
      registration.setRegistrationState(RegistrationControl.UNKNOWN_ERROR_STATE);
      break;
    case IOEXCEPTION:
      // No exception is available here; handleConnectionError accepts null and logs its default
      // message.
      registration.handleConnectionError(null);
      break;
    default:
      break;
    }
  }
}
