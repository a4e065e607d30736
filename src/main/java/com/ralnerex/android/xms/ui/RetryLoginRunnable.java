/*
 * Logs in again through the session cache returned by getSessionCache(true). It passes the compose
 * activity's spinner state to the first performLogin, then calls performLogin on its result.
 */
package com.ralnerex.android.xms.ui;

import com.ralnerex.android.xms.XmsControl;

final class RetryLoginRunnable
    implements Runnable {

  @Override
  public final void run() {
    XmsControl.getInstance().getSessionCache(true).performLogin(listener.activity.getSpinnerState()).performLogin();
  }

  RetryLoginRunnable(ComposeAnonymousConversationListener composeanonymousconversationlistener) {
      listener = composeanonymousconversationlistener;
  }

  final ComposeAnonymousConversationListener listener;
}
