/*
 * Submits the email on an editor action. A null KeyEvent, as sent for keyboard action buttons, or
 * a key-down calls submitEmail, so the matching key-up does not submit again. Every action is
 * consumed.
 */
package com.ralnerex.android.xms.ui;

import android.view.KeyEvent;
import android.widget.TextView;

final class EmailEditorActionListener
    implements TextView.OnEditorActionListener {

  @Override
  public final boolean onEditorAction(TextView textview, int actionId, KeyEvent event) {
    if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
      activity.submitEmail();
    }
    return true;
  }

  EmailEditorActionListener(EmailEditActivity emaileditactivity) {
      activity = emaileditactivity;
  }

  final EmailEditActivity activity;
}
