/*
 * Stores a conversation's muted flag through setConversationFlag. It then announces
 * CONVERSATION_MUTED or CONVERSATION_UNMUTED with the conversation as payload.
 */
package com.ralnerex.sdk.control;

import com.ralnerex.sdk.events.ChatEvent;
import com.ralnerex.sdk.events.GroupChatEvent;
import com.ralnerex.sdk.model.Contact;

final class MuteConversationTask implements Runnable {
   final ChatControl control;
   final Contact conversation;
   final boolean muted;

   MuteConversationTask(ChatControl control, Contact conversation, boolean muted) {
      this.control = control;
      this.conversation = conversation;
      this.muted = muted;
   }

   @Override
   public final void run() {
      this.control.getMessageStore().setConversationFlag(this.conversation, this.muted);
      ChatEvent.Type type = this.muted ? ChatEvent.Type.CONVERSATION_MUTED : ChatEvent.Type.CONVERSATION_UNMUTED;
      // The event is dispatched without checking any outcome of the store call.
      this.control.dispatchEvent(new GroupChatEvent(type, this.conversation));
   }
}
