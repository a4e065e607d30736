/*
 * Clears the loading state of ComposeAnonymousActivity and calls its onShown, as a runnable that
 * can be posted.
 */
package com.ralnerex.android.xms.ui;

final class ComposeResetRunnable implements Runnable {

  @Override
  public final void run() {
    activity.setLoading(false);
    activity.onShown();
  }

  ComposeResetRunnable(ComposeAnonymousActivity activity1) {
      activity = activity1;
  }

  final ComposeAnonymousActivity activity;
}
