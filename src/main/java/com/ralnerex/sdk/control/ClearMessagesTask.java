/*
 * Runnable that calls abort() on the control's message store and dispatches no event afterwards.
 */
package com.ralnerex.sdk.control;

final class ClearMessagesTask implements Runnable {
   final ChatControl control;

   ClearMessagesTask(ChatControl control) {
      this.control = control;
   }

   @Override
   public final void run() {
      this.control.messageStore.abort();
   }
}
