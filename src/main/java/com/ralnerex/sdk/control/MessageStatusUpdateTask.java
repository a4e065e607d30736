/*
 * Makes the same store call as MessageStatusUpdateCheckTask, setting a message's status through
 * updateStatus. The return value is dropped and no event is dispatched.
 */
package com.ralnerex.sdk.control;

final class MessageStatusUpdateTask implements Runnable {
   final ChatControl control;
   final String messageId;
   final int status;

   MessageStatusUpdateTask(ChatControl control, String messageId, int status) {
      this.control = control;
      this.messageId = messageId;
      this.status = status;
   }

   @Override
   public final void run() {
      this.control.messageStore.updateStatus(this.messageId, this.status);
   }
}
