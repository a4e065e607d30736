/*
 * Turns the result of an email verification attempt into a toast, then unregisters itself. Success
 * has its own message. A failure is mapped by ProtocolException2 error id: code-does-not-match,
 * error 329, a missing exception and unknown ids all show the same generic message. Unknown ids
 * are also forwarded to the session's event dispatcher.
 */
package com.ralnerex.android.xms.ui;

import com.ralnerex.android.commons.AndroidUtils;
import com.ralnerex.sdk.ProtocolException;
import com.ralnerex.sdk.ProtocolException2;
import com.ralnerex.sdk.events.EmailVerificationEvent;
import com.ralnerex.sdk.events.Event;

final class EmailVerificationResultListener implements com.ralnerex.sdk.control.EmailVerificationListener {

  @Override
  public final void onEvent(EmailVerificationEvent emailvE) {
    if(emailvE.getType()==EmailVerificationEvent.Type.EMAIL_VERIFICATION_SUCCESS)
      showMessage(2131165751);
    else if (emailvE.getType()==EmailVerificationEvent.Type.EMAIL_VERIFICATION_FAILED) {
      ProtocolException2 pe = emailvE.getContact();
      if (pe != null) {
      switch(pe.getErrorId()) {
      case ProtocolException.VERIFICATION_CODE_ALREADY_VERIFIED:
        showMessage(2131165749);
      break;
      case ProtocolException.VERIFICATION_CODE_EXPIRED:
        showMessage(2131165750);
      break;
      case ProtocolException.VERIFICATION_CODE_DOES_NOT_MATCH:
        showMessage(2131165748);
      break;
      case 329:
        showMessage(2131165748);
      break;
      default:
          showMessage(2131165748);
          activity.session.getEventDispatcher().accept(pe);
      }
      } else {
        showMessage(2131165748);
      }
    }
    // handled is set only by showMessage, so events other than success or failure keep the
    // listener registered.
    if(handled)
      activity.emailManager.removeListener(this);
  }

  private void showMessage(int messageId) {
    AndroidUtils.showToast(activity, messageId);
    handled = true;
  }

  EmailVerificationResultListener(EmailEditActivity emaileditactivity) {
      activity = emaileditactivity;
      handled = false;
  }

  final EmailEditActivity activity;
  private boolean handled;
}
