/*
 * Reacts to the result of sending the app's own verification SMS. Success is only logged. A
 * failure or send error stops the wait for the reply and, on the task executor, asks the server to
 * send the code instead.
 */
package com.ralnerex.android.xms;

import com.ralnerex.android.commons.SmsResultCallback;
import com.ralnerex.util.Log2;
import com.ralnerex.util.TaskExecutor;

final class VerificationSendCallback implements SmsResultCallback {
  final RegistrationControl registration;
  final String countryCode;
  final boolean useFacebook;

  VerificationSendCallback(final RegistrationControl registration, final String countryCode, final boolean useFacebook) {
    this.registration = registration;
    this.countryCode = countryCode;
    this.useFacebook = useFacebook;
  }

  @Override
  public void onSent() {
    Log2.debug("RegistrationControl", "Verification message sent.");
  }

  @Override
  public void onSendFailed(final int resultCode) {
    Log2.debug("RegistrationControl", "Verification message failed: (code: " + resultCode + ")");
    // Unregistering first matters because requestCodeViaSms stores a new receiver in the same
    // field, which would otherwise leave the 120-second receiver registered.
    registration.cancelSmsTimeout();
    TaskExecutor.getInstance().submit(new SmsFallbackAfterFailure(this));
  }

  @Override
  public void onSendError() {
    registration.cancelSmsTimeout();
    TaskExecutor.getInstance().submit(new SmsFallbackAfterSent(this));
  }
}
