/*
 * Closes the dialog it is attached to whenever any of its buttons is clicked, whatever the button
 * index.
 */
package com.ralnerex.android.xms.ui;

import android.content.DialogInterface;

final class DismissDialogClickListener implements DialogInterface.OnClickListener {

  @Override
  public final void onClick(DialogInterface dialogInterface, int i) {
    dialogInterface.dismiss();
  }

  DismissDialogClickListener(HomeActivity activity) {
    this.activity = activity;
  }

  final HomeActivity activity;
}
