/*
 * Handles the result of a send-message action. A failure is reported to ErrorReporter with the
 * error code and type, plus the message and session values when present. On every outcome it then
 * calls updateLastSendTime(0L) and dispatches ACTION_SEND_MESSAGE_OK or ACTION_SEND_MESSAGE_FAIL.
 */
package com.ralnerex.sdk.control;

import com.ralnerex.sdk.ActionResult;
import com.ralnerex.sdk.ResultCallback;
import com.ralnerex.sdk.events.ChatEvent;
import com.ralnerex.util.EventParams;
import com.ralnerex.util.ErrorReporter;

final class SendMessageListener implements ResultCallback {
   final ChatControl chatControl;

   SendMessageListener(ChatControl chatControl) {
      this.chatControl = chatControl;
   }

   @Override
   public final void onResult(ActionResult actionResult) {
      if (!actionResult.isOk()) {
         EventParams params = new EventParams();
         params.put("e_errorcode", actionResult.getValue("e_errorcode"));
         params.put("e_errortype", actionResult.getValue("e_errortype"));
         String errorMessage = actionResult.getValue("e_errormessage");
         // These optional fields are added only when non-null, whereas the code and type are put
         // whatever their value.
         if (errorMessage != null) {
            params.put("e_errormessage", errorMessage);
         }

         String session = actionResult.getValue("e_session");
         if (session != null) {
            params.put("e_session", session);
         }

         ErrorReporter.report("send message error", params);
      }

      // Runs for success and failure alike, before the event is dispatched.
      this.chatControl.updateLastSendTime(0L);
      ChatEvent.Type type = actionResult.isOk() ? ChatEvent.Type.ACTION_SEND_MESSAGE_OK : ChatEvent.Type.ACTION_SEND_MESSAGE_FAIL;
      this.chatControl.dispatchEvent(new ChatEvent(type));
   }
}
