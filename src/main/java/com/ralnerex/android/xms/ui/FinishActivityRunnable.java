/*
 * Finishes the ComposeAnonymousActivity that the given conversation listener belongs to; it is
 * posted to the UI thread.
 */
package com.ralnerex.android.xms.ui;

final class FinishActivityRunnable
    implements Runnable {

  @Override
  public final void run() {
    listener.activity.finish();
  }

  FinishActivityRunnable(ComposeAnonymousConversationListener composeanonymousconversationlistener) {
      listener = composeanonymousconversationlistener;
  }

  final ComposeAnonymousConversationListener listener;
}
