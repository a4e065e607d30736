/*
 * Handles the server's answer to the anonymous-conversation URL request for
 * ComposeAnonymousActivity. On success it stores the URL in the activity, ends the loading state
 * and posts ShowConversationUrlRunnable to display it. On failure the protocol error id picks one
 * reaction: a login retry, a toast, a contact lookup, or handing the error to the global event
 * dispatcher. Every failure path except the already-verified case ends by posting
 * FinishActivityRunnable, so the activity closes.
 */
package com.ralnerex.android.xms.ui;

import com.ralnerex.android.commons.AndroidUtils;
import com.ralnerex.android.xms.ContactCache;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.sdk.ClientSession;
import com.ralnerex.sdk.ProtocolException;
import com.ralnerex.sdk.ProtocolException2;
import com.ralnerex.sdk.control.ChatEventListener;
import com.ralnerex.sdk.events.ChatEvent;
import com.ralnerex.sdk.events.Event;

final class ComposeAnonymousConversationListener
    implements ChatEventListener {

  @Override
  public final void onEvent(ChatEvent chatEventObject) {
    if (chatEventObject.getType().equals(ChatEvent.Type.ANONYMOUS_CONVERSATION_URL_OK)) {
      // anonymousUrl must be set before the runnable is posted, because
      // ShowConversationUrlRunnable reads it from the activity when it runs.
      activity.anonymousUrl = (String)chatEventObject.getData();
      activity.setLoading(false);
      activity.runOnUiThread(new ShowConversationUrlRunnable(this));
      activity.logReinvitation("server-side success");
      activity.onShown();
    } else if (chatEventObject.getType().equals(ChatEvent.Type.ANONYMOUS_CONVERSATION_URL_FAIL)) {
      activity.onSendFinished();
      activity.setLoading(false);
      Object o = chatEventObject.getData();
      if (o instanceof ProtocolException2) {
        ProtocolException2 pe = (ProtocolException2)o;
        // Only the error id chooses the reaction; any id not listed below is forwarded to the
        // event dispatcher, and the activity still finishes.
        switch (pe.getErrorId()) {

          case ProtocolException.PHONE_NUMBER_NOT_VERIFIED:
            // An unverified number triggers a new login through RetryLoginRunnable, and the
            // activity is still finished afterwards.
            activity.runOnUiThread(new RetryLoginRunnable(this));
          break;
          case ProtocolException.INVALID_PHONENUMBER:
            AndroidUtils.showToast(activity.getApplicationContext(), 2131165670);
          break;
          case ProtocolException.VERIFICATION_CODE_ALREADY_VERIFIED:
            // Look the number up instead; the activity stays open.
            ContactCache cc = activity.contactStore;
            String number = activity.phoneNumber;
            XmsControl.getInstance().getClient().getSession();
            // The lookup result comes back later as a contact event, and return skips the finish
            // at the end of this method.
            cc.lookupContactByPhone(number, ClientSession.getProperty("Client.country_code"));
            return;

          default:
          XmsControl.getInstance().getEventDispatcher().accept(pe);
          break;
        }
      } else {
        // Failure data that is not a ProtocolException2 gets the generic toast, then the activity
        // closes.
        AndroidUtils.showToast(activity.getApplicationContext(), 2131165673);
      }
      activity.runOnUiThread(new FinishActivityRunnable(this));
    }
  }
  ComposeAnonymousConversationListener(ComposeAnonymousActivity activity) {
      this.activity = activity;
  }

  final ComposeAnonymousActivity activity;
}
