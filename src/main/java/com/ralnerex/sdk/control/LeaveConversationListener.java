/*
 * Reports the outcome of a leave-conversation action as ACTION_LEAVE_CONVERSATION_OK or
 * ACTION_LEAVE_CONVERSATION_FAIL.
 */
package com.ralnerex.sdk.control;

import com.ralnerex.sdk.ActionResult;
import com.ralnerex.sdk.ResultCallback;
import com.ralnerex.sdk.events.ChatEvent;
import com.ralnerex.sdk.events.GroupChatEvent;

final class LeaveConversationListener implements ResultCallback {
   final ChatControl control;
   final String conversationId;
   final String participantId;

   LeaveConversationListener(ChatControl control, String conversationId, String participantId) {
      this.control = control;
      this.conversationId = conversationId;
      this.participantId = participantId;
   }

   @Override
   public final void onResult(ActionResult result) {
      // Both outcomes carry the same conversation and participant ids from construction. Nothing
      // from the result besides isOk() reaches the event, so a failure's error detail is not
      // passed on.
      this.control.dispatchEvent(new GroupChatEvent(result.isOk() ? ChatEvent.Type.ACTION_LEAVE_CONVERSATION_OK : ChatEvent.Type.ACTION_LEAVE_CONVERSATION_FAIL, this.conversationId, this.participantId));
   }
}
