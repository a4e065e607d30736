/*
 * Receives the outcome of the SMS send started by ComposeAnonymousActivity. On success it adds and
 * refreshes the contact, sends the typed text as a chat message to that contact, then posts
 * OpenComposedChatRunnable to close the activity and open the chat. Both failure callbacks end the
 * send and show the same toast, and neither closes the activity.
 */
package com.ralnerex.android.xms.ui;

import com.ralnerex.android.commons.AndroidUtils;
import com.ralnerex.android.commons.SmsResultCallback;

final class ComposeSendCallback implements SmsResultCallback {

  @Override
  public final void onSent() {
    activity.onSendFinished();
    activity.logReinvitation("client-side success");
    activity.contactStore.addContact(activity.contact);
    activity.contactStore.refreshContact(activity.contact.getContactId());
    activity.contactController.sendTextMessage(null, activity.contact.getContactId(), activity.messageInput.getText().toString());
    activity.runOnUiThread(new OpenComposedChatRunnable(this));
  }

  @Override
  public final void onSendFailed(int i) {
    activity.onSendFinished();
    AndroidUtils.showToast(activity.getApplicationContext(), 2131165668);
  }

  @Override
  public final void onSendError() {
    activity.onSendFinished();
    AndroidUtils.showToast(activity.getApplicationContext(), 2131165668);
  }

  ComposeSendCallback(ComposeAnonymousActivity activity1) {
      activity = activity1;
  }

  final ComposeAnonymousActivity activity;
}
