/*
 * On a worker thread, asks the verifier to send a verification code, passing false, but only when
 * a verification token, which is the verifier's email address, is set.
 */
package com.ralnerex.android.xms;

import com.ralnerex.util.StringUtils;

final class ContactSyncRunnable implements Runnable {
  final RegistrationControl appComponent;

  ContactSyncRunnable(final RegistrationControl appComponent) {
    this.appComponent = appComponent;
  }

  @Override
  public void run() {
    if (StringUtils.isNotEmpty(appComponent.getVerificationToken())) {
      appComponent.verifier.sendVerificationCode(false);
    }
  }
}
