/*
 * Closes ComposeAnonymousActivity and opens the chat for the contact found by a successful lookup,
 * passing true to openChatWithFlag. The contact is captured at construction, not read from the
 * activity.
 */
package com.ralnerex.android.xms.ui;

import android.content.Context;

import com.ralnerex.android.xms.helpers.ActivityHelper;
import com.ralnerex.sdk.model.Contact;

final class OpenContactRunnable
    implements Runnable {

  @Override
  public final void run() {
    listener.activity.finish();
    ActivityHelper.openChatWithFlag((Context) listener.activity, contact.getContactId(), true);
  }

  OpenContactRunnable(ContactLookupListener contactlookuplistener, Contact contact2) {
      listener = contactlookuplistener;
      contact = contact2;
  }

  final ContactLookupListener listener;
  final Contact contact;
}
