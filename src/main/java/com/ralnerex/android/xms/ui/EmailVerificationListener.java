/*
 * Watches the request for an email verification code. Success or failure of the request each posts
 * an alert dialog with its own message to the UI thread, and a completed verification only sets
 * the done flag. Any of these three events makes the listener remove itself from the email
 * manager, while other event types leave it registered.
 */
package com.ralnerex.android.xms.ui;

import com.ralnerex.sdk.events.EmailVerificationEvent;
import com.ralnerex.sdk.events.Event;

final class EmailVerificationListener
implements com.ralnerex.sdk.control.EmailVerificationListener {

  @Override
  public final void onEvent(EmailVerificationEvent emailvE) {
    if (emailvE.getType().equals(EmailVerificationEvent.Type.EMAIL_REQUEST_VERIFICATION_CODE_SUCCESS))
      showMessage(2131165746);
    else
      if (emailvE.getType().equals(EmailVerificationEvent.Type.EMAIL_REQUEST_VERIFICATION_CODE_FAILED))
        showMessage(2131165747);
      else
        if (emailvE.getType().equals(EmailVerificationEvent.Type.EMAIL_VERIFICATION_SUCCESS))
          verificationDone = true;
    if (verificationDone) {
        activity.emailManager.removeListener(this);
    }
  }

  private void showMessage(int messageId) {
      verificationDone = true;
      activity.runOnUiThread(new ShowVerificationDialogRunnable(this, messageId));
  }
  EmailVerificationListener(EmailEditActivity emaileditactivity) {
      activity = emaileditactivity;
      verificationDone = false;
  }

  final EmailEditActivity activity;
  private boolean verificationDone;
}
