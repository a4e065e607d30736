/*
 * Deletes one message from the store. Only if deleteMessage returns true does it dispatch
 * CHATMESSAGE_REMOVED, carrying the message id rather than a message object.
 */
package com.ralnerex.sdk.control;

import com.ralnerex.sdk.events.ChatEvent;

final class RemoveMessageTask implements Runnable {
   final ChatControl control;
   final String messageId;

   RemoveMessageTask(ChatControl control, String messageId) {
      this.control = control;
      this.messageId = messageId;
   }

   @Override
   public final void run() {
      if (this.control.messageStore.deleteMessage(this.messageId)) {
         this.control.dispatchEvent(new ChatEvent(ChatEvent.Type.CHATMESSAGE_REMOVED, this.messageId));
      }

   }
}
