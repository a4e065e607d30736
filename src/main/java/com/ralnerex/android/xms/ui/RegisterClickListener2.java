/*
 * Any click on the attached view starts registration through doRegister of the given
 * AbstractRegisterActivity, whichever view was clicked.
 */
package com.ralnerex.android.xms.ui;

import android.view.View;

final class RegisterClickListener2 implements View.OnClickListener {

  @Override
  public final void onClick(View view) {
    activity.doRegister();
  }

  RegisterClickListener2(AbstractRegisterActivity abstractregisteractivity) {
      activity = abstractregisteractivity;
  }
  final AbstractRegisterActivity activity;
}
