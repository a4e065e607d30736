/*
 * Converts the result of a group-creation action into GROUP_CREATION_OK or GROUP_CREATION_FAIL. On
 * success it passes the name given at construction, and on failure the result's error.
 */
package com.ralnerex.sdk.control;

import com.ralnerex.sdk.ActionResult;
import com.ralnerex.sdk.ResultCallback;
import com.ralnerex.sdk.events.ChatEvent;
import com.ralnerex.sdk.events.GroupChatEvent;

final class CreateGroupListener implements ResultCallback {
   final ChatControl control;
   final String name;
   final boolean flag;

   CreateGroupListener(ChatControl control, String name, boolean flag) {
      this.control = control;
      this.name = name;
      this.flag = flag;
   }

   @Override
   public final void onResult(ActionResult result) {
      // Read in both outcomes, so a failure event also carries whatever "e_cid" value the result
      // holds.
      String cid = result.getValue("e_cid");
      ChatEvent.Type type = result.isOk() ? ChatEvent.Type.GROUP_CREATION_OK : ChatEvent.Type.GROUP_CREATION_FAIL;
      Object param = result.isOk() ? this.name : result.getError();
      // The flag passes through unchanged, and the last two event slots stay null.
      this.control.dispatchEvent(new GroupChatEvent(type, param, cid, this.flag, null, null));
   }
}
