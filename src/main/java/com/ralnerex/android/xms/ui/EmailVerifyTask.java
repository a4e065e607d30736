package com.ralnerex.android.xms.ui;

import com.ralnerex.android.xms.helpers.ActivityHolder;
import com.ralnerex.android.xms.helpers.DialogTask;

/**
 * Runs emailManager.verifyEmail with the given email and code in the background. It then calls
 * refreshState; the result is always null.
 */
final class EmailVerifyTask extends DialogTask {

  @Override
  protected final Object doInBackground(Object aobj[]) {
      activity.emailManager.verifyEmail(email, code);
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

  EmailVerifyTask(EmailEditActivity emaileditactivity, ActivityHolder activityholder, String s, String s1) {
      super(activityholder);
      activity = emaileditactivity;
      email = s;
      code = s1;
  }

  final EmailEditActivity activity;
  final String email;
  final String code;
}
