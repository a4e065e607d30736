/*
 * Saves one message into the control's message store and reports the change as an event carrying
 * that message.
 */
package com.ralnerex.sdk.control;

import com.ralnerex.sdk.events.ChatEvent;
import com.ralnerex.sdk.model.ChatMessage;

final class AddOrUpdateMessageTask implements Runnable {
   final ChatControl control;
   final ChatMessage message;

   AddOrUpdateMessageTask(ChatControl control, ChatMessage message) {
      this.control = control;
      this.message = message;
   }

   @Override
   public final void run() {
      // A true return from saveMessage becomes CHATMESSAGE_ADDED and a false return becomes
      // CHATMESSAGE_UPDATED, so listeners hear of the message either way.
      if (this.control.messageStore.saveMessage(this.message)) {
         this.control.dispatchEvent(new ChatEvent(ChatEvent.Type.CHATMESSAGE_ADDED, this.message));
      } else {
         this.control.dispatchEvent(new ChatEvent(ChatEvent.Type.CHATMESSAGE_UPDATED, this.message));
      }

   }
}
