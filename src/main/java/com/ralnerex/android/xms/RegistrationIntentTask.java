/*
 * Builds the welcome-back intent in the background through DialogTask and starts it when done,
 * provided the activity is still alive.
 */
package com.ralnerex.android.xms;

import android.content.Intent;

import com.ralnerex.android.xms.helpers.ActivityHolder;
import com.ralnerex.android.xms.helpers.DialogTask;

final class RegistrationIntentTask extends DialogTask {
  private final RegistrationControl registration;

  RegistrationIntentTask(final RegistrationControl registration, final ActivityHolder holder) {
    super(holder);
    this.registration = registration;
  }

  @Override
  protected Object doInBackground(Object[] params) {
    // false gives FLAG_ACTIVITY_REORDER_TO_FRONT and no wb_from_registration extra.
    return registration.createWelcomeBackIntent(false);
  }

  @Override
  protected void onPostExecute(Object result) {
    final Intent intent = (Intent) result;
    if (isActivityAlive()) {
      getActivity().startActivity(intent);
    }
    super.onPostExecute(intent);
  }
}
