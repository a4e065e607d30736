/*
 * Sets a message's status in the store. Only when updateStatus returns true does it dispatch
 * CHATMESSAGE_UPDATED, and that event has a null payload, so listeners must refresh rather than
 * read the changed message from it.
 */
package com.ralnerex.sdk.control;

import com.ralnerex.sdk.events.ChatEvent;

final class MessageStatusUpdateCheckTask implements Runnable {
   final ChatControl control;
   final String messageId;
   final int status;

   MessageStatusUpdateCheckTask(ChatControl control, String messageId, int status) {
      this.control = control;
      this.messageId = messageId;
      this.status = status;
   }

   @Override
   public final void run() {
      if (this.control.messageStore.updateStatus(this.messageId, this.status)) {
         this.control.dispatchEvent(new ChatEvent(ChatEvent.Type.CHATMESSAGE_UPDATED, null));
      }

   }
}
