/*
 * Asks a REST service for a URL for an anonymous conversation and reports the answer as a chat
 * event. It builds the parameters from the session's telephone number and the invitee's number and
 * name, then calls the service at ChatControl.sessionUrlRequest. It dispatches
 * ANONYMOUS_CONVERSATION_URL_OK with the URL, or ANONYMOUS_CONVERSATION_URL_FAIL. The call is made
 * inside run(), so whatever thread executes the task waits on it.
 */
package com.ralnerex.sdk.control;

import com.ralnerex.sdk.ClientSession;
import com.ralnerex.sdk.ProtocolException2;
import com.ralnerex.sdk.events.ChatEvent;
import com.ralnerex.sdk.network.RestServiceCaller;
import com.ralnerex.sdk.network.RestfulResult;
import com.ralnerex.util.Log2;

import java.io.IOException;
import java.util.Hashtable;

final class AnonymousConversationUrlTask implements Runnable {
   final ChatControl control;
   final String inviteePhoneNumber;
   final String inviteeName;

   AnonymousConversationUrlTask(ChatControl control, String inviteePhoneNumber, String inviteeName) {
      this.control = control;
      this.inviteePhoneNumber = inviteePhoneNumber;
      this.inviteeName = inviteeName;
   }

   @Override
   public final void run() {
      // Stays null unless the call returns a non-null, OK result that holds a "url" value.
      String url = null;
      Hashtable parameters = new Hashtable();
      this.control.getClient().getSession();
      parameters.put("invitorTelephoneNumber", ClientSession.getValue("telephoneNumber"));
      parameters.put("inviteeTelephoneNumber", this.inviteePhoneNumber);
      parameters.put("inviteeName", this.inviteeName);

      try {
         RestfulResult result = RestServiceCaller.getInstance().callService4(ChatControl.sessionUrlRequest, parameters);
         if (result != null && result.isOk()) {
            url = result.getValue("url");
         }

         // A null result, a failed result and an OK result without "url" all end in the FAIL event
         // with no cause attached.
         if (url != null) {
            this.control.dispatchEvent(new ChatEvent(ChatEvent.Type.ANONYMOUS_CONVERSATION_URL_OK, url));
         } else {
            this.control.dispatchEvent(new ChatEvent(ChatEvent.Type.ANONYMOUS_CONVERSATION_URL_FAIL));
         }
      } catch (ProtocolException2 protocolException) {
         Log2.error("ChatControl", "Protocol exception requesting anonymous conversation URL", protocolException);
         this.control.dispatchEvent(new ChatEvent(ChatEvent.Type.ANONYMOUS_CONVERSATION_URL_FAIL, protocolException));
      } catch (IOException ioException) {
         Log2.error("ChatControl", "IOException while requesting anonymous url)", ioException);
         this.control.dispatchEvent(new ChatEvent(ChatEvent.Type.ANONYMOUS_CONVERSATION_URL_FAIL, ioException));
      }

   }
}
