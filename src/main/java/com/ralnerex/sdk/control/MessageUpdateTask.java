/*
 * Silent counterpart of MessageUpdateCheckTask: it calls setMediaUrl with the message id and
 * newText, ignores the result and dispatches nothing.
 */
package com.ralnerex.sdk.control;

final class MessageUpdateTask implements Runnable {
   final ChatControl control;
   final String messageId;
   final String newText;

   MessageUpdateTask(ChatControl control, String messageId, String newText) {
      this.control = control;
      this.messageId = messageId;
      this.newText = newText;
   }

   @Override
   public final void run() {
      this.control.messageStore.setMediaUrl(this.messageId, this.newText);
   }
}
