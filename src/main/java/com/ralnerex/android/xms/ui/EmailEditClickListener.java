package com.ralnerex.android.xms.ui;

import android.view.View;

/**
 * Any click on the attached view submits through EmailEditActivity.submitEmail.
 */
final class EmailEditClickListener
    implements View.OnClickListener {

  @Override
  public final void onClick(View view) {
    activity.submitEmail();
  }

  EmailEditClickListener(EmailEditActivity emaileditactivity) {
      activity = emaileditactivity;
  }

  final EmailEditActivity activity;
}
