/*
 * Records a participant joining or leaving in the message store via updateJoinLeave. It then
 * announces GROUP_PARTICIPANT_JOINED or GROUP_PARTICIPANT_LEFT.
 */
package com.ralnerex.sdk.control;

import com.ralnerex.sdk.events.ChatEvent;
import com.ralnerex.util.Log2;

final class DistributionListUpdateTask implements Runnable {
   final ChatControl control;
   final boolean joined;
   final String contactId;
   final long timestamp;

   DistributionListUpdateTask(ChatControl control, boolean joined, String contactId, long timestamp) {
      this.control = control;
      this.joined = joined;
      this.contactId = contactId;
      this.timestamp = timestamp;
   }

   @Override
   public final void run() {
      boolean updated = this.control.getMessageStore().updateJoinLeave(this.joined, this.contactId, this.timestamp);
      // A false return is only logged at debug level. The event below is dispatched whatever the
      // store reported.
      if (!updated) {
         Log2.debug("ChatControl", "FAILED to add " + (this.joined ? "JOIN" : "LEAVE") + " contact from the Distribution list: " + this.contactId);
      }

      ChatEvent.Type eventType = this.joined ? ChatEvent.Type.GROUP_PARTICIPANT_JOINED : ChatEvent.Type.GROUP_PARTICIPANT_LEFT;
      // The event carries only its type, not the contact id or the timestamp.
      this.control.dispatchEvent(new ChatEvent(eventType));
   }
}
