/*
 * Passes newText to the store's setMediaUrl for the given message id. Only when that call returns
 * true does it dispatch CHATMESSAGE_UPDATED, with a null payload rather than the changed message.
 */
package com.ralnerex.sdk.control;

import com.ralnerex.sdk.events.ChatEvent;

final class MessageUpdateCheckTask implements Runnable {
   final ChatControl control;
   final String messageId;
   final String newText;

   MessageUpdateCheckTask(ChatControl control, String messageId, String newText) {
      this.control = control;
      this.messageId = messageId;
      this.newText = newText;
   }

   @Override
   public final void run() {
      if (this.control.messageStore.setMediaUrl(this.messageId, this.newText)) {
         this.control.dispatchEvent(new ChatEvent(ChatEvent.Type.CHATMESSAGE_UPDATED, null));
      }

   }
}
