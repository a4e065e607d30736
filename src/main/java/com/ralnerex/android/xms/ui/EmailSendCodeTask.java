/*
 * Runs the email manager's sendVerificationCode in the background as a DialogTask bound to the
 * given ActivityHolder, passing the sendCode flag unchanged. It then calls refreshState on the
 * activity once done; the result is always null.
 */
package com.ralnerex.android.xms.ui;

import com.ralnerex.android.xms.helpers.ActivityHolder;
import com.ralnerex.android.xms.helpers.DialogTask;

final class EmailSendCodeTask extends DialogTask {

  @Override
  protected final Object doInBackground(Object aobj[]) {
      activity.emailManager.sendVerificationCode(sendCode);
      return null;
  }

  @Override
  protected final void onPostExecute(Object result) {
      super.onPostExecute((Void)result);
      activity.refreshState();
  }

  @Override
  protected final void onTaskCancelled() {
      super.onTaskCancelled();
  }

  EmailSendCodeTask(EmailEditActivity emaileditactivity, ActivityHolder activityholder, boolean c) {
    super(activityholder);
    activity = emaileditactivity;
    sendCode = c;
  }

  final EmailEditActivity activity;
  final boolean sendCode;
}
