/*
 * Turns the result of an add-conversation action into a group chat event on the control. The event
 * type is ACTION_ADD_CONVERSATION_OK or ACTION_ADD_CONVERSATION_FAIL, chosen from result.isOk().
 */
package com.ralnerex.sdk.control;

import com.ralnerex.sdk.ActionResult;
import com.ralnerex.sdk.ResultCallback;
import com.ralnerex.sdk.events.ChatEvent;
import com.ralnerex.sdk.events.GroupChatEvent;

final class AddConversationListener implements ResultCallback {
   final ChatControl control;
   final String label;

   AddConversationListener(ChatControl control, String label) {
      this.control = control;
      this.label = label;
   }

   @Override
   public final void onResult(ActionResult result) {
      // The id is read for success and failure alike. The label is passed twice, as the event's
      // first argument and again in the fifth slot.
      String conversationId = result.getValue("e_cid");
      ChatEvent.Type type = result.isOk() ? ChatEvent.Type.ACTION_ADD_CONVERSATION_OK : ChatEvent.Type.ACTION_ADD_CONVERSATION_FAIL;
      this.control.dispatchEvent(new GroupChatEvent(type, this.label, conversationId, false, this.label, null));
   }
}
