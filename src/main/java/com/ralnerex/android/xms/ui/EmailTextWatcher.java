/*
 * Keeps EmailEditActivity's state in line with the typed address. When the trimmed text differs
 * from the address the email manager holds, the screen switches to EMAIL_NOT_REGISTERED; when it
 * matches, refreshState recomputes the state. After every change, onShown is called.
 */
package com.ralnerex.android.xms.ui;

import android.text.Editable;
import android.text.TextWatcher;

final class EmailTextWatcher
    implements TextWatcher {

  @Override
  public final void beforeTextChanged(CharSequence charsequence, int i, int j, int k) {}

  @Override
  public final void onTextChanged(CharSequence charsequence, int i, int j, int k) {
    if (!charsequence.toString().trim().equals(activity.emailManager.getEmailAddress())) {
      activity.applyState(EmailEditActivity.States.EMAIL_NOT_REGISTERED);
      return;
    } else {
      activity.refreshState();
      return;
    }
  }

  @Override
  public final void afterTextChanged(Editable editable) {
    activity.onShown();
  }

  EmailTextWatcher(EmailEditActivity emaileditactivity) {
      activity = emaileditactivity;
  }

  final EmailEditActivity activity;
}
