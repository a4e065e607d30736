/*
 * Saves one message through the store's saveMessage and discards the return value, so unlike
 * AddOrUpdateMessageTask it dispatches no event.
 */
package com.ralnerex.sdk.control;

import com.ralnerex.sdk.model.ChatMessage;

final class StoreMessageTask implements Runnable {
   final ChatControl control;
   final ChatMessage message;

   StoreMessageTask(ChatControl control, ChatMessage message) {
      this.control = control;
      this.message = message;
   }

   @Override
   public final void run() {
      this.control.messageStore.saveMessage(this.message);
   }
}
