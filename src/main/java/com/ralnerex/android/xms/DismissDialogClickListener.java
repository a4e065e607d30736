/*
 * Button handler for the SMS-not-available dialog. It dismisses the managed dialog with the stored
 * id, then cancels the registration, which stops the SMS wait and sets CANCEL_STATE unless the
 * state is already VERIFIED_STATE or DISCOVERY_STATE.
 */
package com.ralnerex.android.xms;

import android.app.Activity;
import android.content.DialogInterface;

final class DismissDialogClickListener implements DialogInterface.OnClickListener {
  final RegistrationControl registration;
  final Activity activity;
  final int id;

  DismissDialogClickListener(final RegistrationControl registration, final Activity activity, final int id) {
    this.registration = registration;
    this.activity = activity;
    this.id = id;
  }

  @Override
  public void onClick(final DialogInterface dialog, final int which) {
    activity.dismissDialog(id);
    registration.cancelRegistration();
  }
}
