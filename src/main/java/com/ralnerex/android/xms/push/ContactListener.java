/*
 * Only CONTACT_ADD events count as activity. They call ConnectionStatusWatcher.markActivity to
 * push back the idle disconnect.
 */
package com.ralnerex.android.xms.push;

import com.ralnerex.sdk.control.ContactEventListener;
import com.ralnerex.sdk.events.ContactEvent;
import com.ralnerex.sdk.events.Event;

final class ContactListener
  implements ContactEventListener
{
  final ConnectionStatusWatcher owner;
  
  ContactListener(ConnectionStatusWatcher owner)
  {
    this.owner = owner;
  }
  
  @Override
  public final void onEvent(ContactEvent event)
  {
    if (event.getType() == ContactEvent.Type.CONTACT_ADD) {
      owner.markActivity();
    }
  }
}
