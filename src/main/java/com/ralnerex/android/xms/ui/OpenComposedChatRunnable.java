/*
 * Closes ComposeAnonymousActivity and opens the chat with the contact it just messaged, passing
 * false to openChatWithFlag; OpenContactRunnable passes true instead.
 */
package com.ralnerex.android.xms.ui;

import android.content.Context;

import com.ralnerex.android.xms.helpers.ActivityHelper;

final class OpenComposedChatRunnable
    implements Runnable {

  @Override
  public final void run() {
    listener.activity.finish();
    ActivityHelper.openChatWithFlag((Context) listener.activity, listener.activity.contact.getContactId(), false);
  }

  OpenComposedChatRunnable(ComposeSendCallback composesendcallback) {
      listener = composesendcallback;
  }

  final ComposeSendCallback listener;
}
