/*
 * Runs on the task executor after an SMS send error, asking the server to send the verification
 * code by SMS instead.
 */
package com.ralnerex.android.xms;

final class SmsFallbackAfterSent implements Runnable {
  final VerificationSendCallback sender;

  SmsFallbackAfterSent(final VerificationSendCallback sender) {
    this.sender = sender;
  }

  @Override
  public void run() {
    sender.registration.requestCodeViaSms(sender.countryCode, sender.useFacebook);
  }
}
