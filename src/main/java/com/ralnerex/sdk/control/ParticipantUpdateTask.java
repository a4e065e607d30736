/*
 * Records participants joining or leaving a conversation in the store and announces the change.
 * Joins use the updateParticipants overload with an extra false argument, and leaves use the
 * overload without it. Both pass the participant id, conversation id, display name, participant
 * list and timestamp.
 */
package com.ralnerex.sdk.control;

import com.ralnerex.sdk.events.ChatEvent;
import com.ralnerex.sdk.events.GroupChatEvent;
import com.ralnerex.util.Log2;

import java.util.Vector;

final class ParticipantUpdateTask implements Runnable {
   final ChatControl control;
   final boolean joined;
   final String participantId;
   final String conversationId;
   final String displayName;
   final Vector participants;
   final long timestamp;

   ParticipantUpdateTask(ChatControl control, boolean joined, String participantId, String conversationId, String displayName, Vector participants, long timestamp) {
      this.control = control;
      this.joined = joined;
      this.participantId = participantId;
      this.conversationId = conversationId;
      this.displayName = displayName;
      this.participants = participants;
      this.timestamp = timestamp;
   }

   @Override
   public final void run() {
      if (this.joined) {
         boolean updated = this.control.getMessageStore().updateParticipants(this.participantId, this.conversationId, this.displayName, this.participants, this.timestamp, false);
         // A failure is only logged; GROUP_PARTICIPANT_JOINED is still dispatched with the
         // participant and conversation ids.
         if (!updated) {
            Log2.debug("ChatControl", "FAILED to add JOINED contacts to the conversationId: " + this.conversationId);
         }

         this.control.dispatchEvent(new GroupChatEvent(ChatEvent.Type.GROUP_PARTICIPANT_JOINED, this.participantId, this.conversationId));
      } else {
         // Leaves go through the five-argument overload, which differs from the join path only by
         // the missing false argument.
         boolean updated = this.control.getMessageStore().updateParticipants(this.participantId, this.conversationId, this.displayName, this.participants, this.timestamp);
         if (!updated) {
            Log2.debug("ChatControl", "FAILED to add LEFT contacts from the conversationId: " + this.conversationId);
         }

         // As in the join branch, the event goes out even when the store reports failure.
         this.control.dispatchEvent(new GroupChatEvent(ChatEvent.Type.GROUP_PARTICIPANT_LEFT, this.participantId, this.conversationId));
      }

   }
}
