/*
 * Shows a cancelable alert dialog with a fixed title, the given message and one positive button,
 * under the fragment tag VERIFICATION_REQUEST_RESULT_DIALOG. EmailVerificationListener posts it to
 * the UI thread, and it uses that listener's activity's fragment manager.
 */
package com.ralnerex.android.xms.ui;

import com.ralnerex.android.xms.ui.dialog.AlertDialogFragment;

final class ShowVerificationDialogRunnable implements Runnable {

  @Override
  public final void run() {
    AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder();
    builder.setTitle(2131165743);
    builder.setMessage(messageId);
    builder.setPositiveButton(2131165773);
    builder.setCancelable(true);
    builder.show(listener.activity.getSupportFragmentManager(), "VERIFICATION_REQUEST_RESULT_DIALOG");
  }

  ShowVerificationDialogRunnable(EmailVerificationListener emailverificationlistener, int m) {
      listener = emailverificationlistener;
      messageId = m;
  }

  final EmailVerificationListener listener;
  final int messageId;
}
