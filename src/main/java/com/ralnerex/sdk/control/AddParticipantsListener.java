/*
 * Maps the outcome of an add-participants action to a group chat event. The event is tagged with
 * the correlation id of the participants action, so listeners can match it to their request.
 */
package com.ralnerex.sdk.control;

import com.ralnerex.sdk.Action;
import com.ralnerex.sdk.ActionResult;
import com.ralnerex.sdk.ResultCallback;
import com.ralnerex.sdk.events.ChatEvent;
import com.ralnerex.sdk.events.GroupChatEvent;

final class AddParticipantsListener implements ResultCallback {
   final ChatControl control;
   final String conversationId;
   final Action participants;
   final String subject;

   AddParticipantsListener(ChatControl control, String conversationId, Action participants, String subject) {
      this.control = control;
      this.conversationId = conversationId;
      this.participants = participants;
      this.subject = subject;
   }

   @Override
   public final void onResult(ActionResult result) {
      // On success the event's second argument is the conversation id, and on failure it is
      // result.getError(). The conversation id and subject still go in the later slots in both
      // cases.
      this.control.dispatchEvent(new GroupChatEvent(result.isOk() ? ChatEvent.Type.ACTION_ADD_PARTICIPANTS_OK : ChatEvent.Type.ACTION_ADD_PARTICIPANTS_FAIL, result.isOk() ? this.conversationId : result.getError(), this.participants.getCorrelationId(), false, this.conversationId, this.subject));
   }
}
