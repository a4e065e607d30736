/*
 * Runs on the task executor after the verification SMS fails to send, asking the server to send
 * the code by SMS instead.
 */
package com.ralnerex.android.xms;

final class SmsFallbackAfterFailure implements Runnable {
  final VerificationSendCallback sender;

  SmsFallbackAfterFailure(final VerificationSendCallback sender) {
    this.sender = sender;
  }

  @Override
  public void run() {
    sender.registration.requestCodeViaSms(sender.countryCode, sender.useFacebook);
  }
}
