/*
 * Treats chat message added, updated and batch-updated events as activity by calling
 * ConnectionStatusWatcher.markActivity, which moves the idle disconnect deadline. Other chat event
 * types are ignored.
 */
package com.ralnerex.android.xms.push;

import com.ralnerex.sdk.control.ChatEventListener;
import com.ralnerex.sdk.events.ChatEvent;
import com.ralnerex.sdk.events.Event;

final class ChatMessageListener
  implements ChatEventListener
{
  final ConnectionStatusWatcher owner;
  
  ChatMessageListener(ConnectionStatusWatcher owner)
  {
    this.owner = owner;
  }
  
  @Override
  public final void onEvent(ChatEvent chatEvent)
  {
    if ((chatEvent.getType() == ChatEvent.Type.CHATMESSAGE_ADDED) || (chatEvent.getType() == ChatEvent.Type.CHATMESSAGE_UPDATED) || (chatEvent.getType() == ChatEvent.Type.CHATMESSAGE_BATCH_UPDATED)) {
      owner.markActivity();
    }
  }
}
