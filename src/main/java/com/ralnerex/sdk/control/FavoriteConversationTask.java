/*
 * Applies a favorite or unfavorite contact event to the stored conversation. If the store reports
 * a change, it dispatches the matching conversation event.
 */
package com.ralnerex.sdk.control;

import com.ralnerex.sdk.events.ChatEvent;
import com.ralnerex.sdk.events.ContactEvent;
import com.ralnerex.sdk.model.Contact;

final class FavoriteConversationTask implements Runnable {
   final ChatControl control;
   final ContactEvent event;
   final Contact conversation;

   FavoriteConversationTask(ChatControl control, ContactEvent event, Contact conversation) {
      this.control = control;
      this.event = event;
      this.conversation = conversation;
   }

   @Override
   public final void run() {
      // Only CONTACT_FAVORITED counts as favoriting; any other event type handed in is treated as
      // unfavoriting.
      boolean favorited = ContactEvent.Type.CONTACT_FAVORITED.equals(this.event.getType());
      // When setFavorite returns false, no event is sent.
      if (this.control.getMessageStore().setFavorite(this.conversation.getContactId(), favorited)) {
         ChatEvent.Type eventType = favorited ? ChatEvent.Type.CONVERSATION_FAVORITED : ChatEvent.Type.CONVERSATION_UNFAVORITED;
         this.control.dispatchEvent(new ChatEvent(eventType, this.conversation));
      }
   }
}
