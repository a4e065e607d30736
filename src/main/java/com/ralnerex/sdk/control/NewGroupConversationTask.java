/*
 * Stores a new or updated group conversation and dispatches GROUP_NEW_CONVERSATION. The event
 * includes a boolean telling listeners whether to treat the conversation as new to the user. All
 * lookups run before addGroupConversation, so they describe the store as it was before this chat
 * is added.
 */
package com.ralnerex.sdk.control;

import com.ralnerex.sdk.events.ChatEvent;
import com.ralnerex.sdk.events.GroupChatEvent;
import com.ralnerex.sdk.events2.UserUtils;
import com.ralnerex.sdk.model.GroupChat;
import com.ralnerex.sdk.model.store.ChatStore;

import java.util.Iterator;
import java.util.Vector;

final class NewGroupConversationTask implements Runnable {
   final ChatControl control;
   final GroupChat chat;
   final String conversationId;

   NewGroupConversationTask(ChatControl control, GroupChat chat, String conversationId) {
      this.control = control;
      this.chat = chat;
      this.conversationId = conversationId;
   }

   @Override
   public final void run() {
      ChatStore store = this.control.getMessageStore();
      GroupChat existingGroup = store.getGroupChat(this.chat.getGroupId());
      boolean conversationExists = existingGroup != null;
      // Read before the store call, so the pending state is captured first; the same value is then
      // passed to addGroupConversation.
      boolean wasPending = this.control.pendingConversationIds.contains(this.conversationId);
      Vector participants = null;
      if (existingGroup != null) {
         participants = store.getParticipants(existingGroup.getConversationId());
      }

      String userId = UserUtils.loadUserId();
      // true unless the current user is still among the stored participants
      boolean hasLeaverd = true;
      // With no stored group there is no participant list, and hasLeaverd stays true.
      if (participants != null) {
         for (Iterator i = participants.iterator(); i.hasNext(); ) {
            String participantId = UserUtils.stripDomain((String)i.next());
            // Example: if a stored participant reduces through stripDomain to the loaded user id,
            // the loop stops with hasLeaverd false.
            if (userId.equals(participantId)) {
               hasLeaverd = false;
               break;
            }
         }
      }

      store.addGroupConversation(this.chat, wasPending);
      // Example: an unknown group that was not pending gives isFirstMessage true. A known group
      // the user is still in gives false for both values, so the event's flag is false.
      boolean isFirstMessage = !conversationExists && !wasPending;
      this.control.dispatchEvent(new GroupChatEvent(ChatEvent.Type.GROUP_NEW_CONVERSATION, this.chat, this.conversationId, isFirstMessage || hasLeaverd, this.chat.getGroupId(), this.chat.getConversationId()));
   }
}
