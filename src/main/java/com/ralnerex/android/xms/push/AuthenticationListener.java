/*
 * Reacts to the server reporting a push destination as disabled. If the reported id equals the
 * registration id stored by PushControl, it unregisters and asks for a new registration. Otherwise
 * the event concerns an older id and is ignored, as are all other authentication event types.
 */
package com.ralnerex.android.xms.push;

import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.sdk.control.AuthenticationEventListener;
import com.ralnerex.sdk.events.AuthenticationEvent;
import com.ralnerex.sdk.events.Event;
import com.ralnerex.util.Log2;

final class AuthenticationListener
  implements AuthenticationEventListener
{
  final ConnectionStatusWatcher owner;
  
  AuthenticationListener(ConnectionStatusWatcher owner)
  {
    this.owner = owner;
  }
  
  @Override
  public final void onEvent(AuthenticationEvent authenticationEvent)
  {
    AuthenticationEvent.Type type = authenticationEvent.getType();
    if (type == AuthenticationEvent.Type.PUSH_DESTINATION_DISABLED)
    {
      Log2.debug("CommunicationStatusListener", "Seems the push destination is disabled! Checking with Push Control...");
      XmsControl xmsControl = XmsControl.getInstance();
      PushControl pushControl = xmsControl.getPushControl();
      String currentId = PushControl.getRegistrationId();
      Object mentionedId = authenticationEvent.getData();
      Log2.debug("CommunicationStatusListener", "Push Control :: current push id   == " + currentId);
      Log2.debug("CommunicationStatusListener", "Push Control :: mentioned push id == " + mentionedId);
      // The event data is untyped, so a null or non-String value never matches. Only an exact
      // match calls unregister(true), whose flag later makes PushIntentService register again.
      if (((mentionedId instanceof String)) && (((String)mentionedId).equals(currentId))) {
        pushControl.unregister(true);
      } else {
        Log2.debug("CommunicationStatusListener", "Nevermind! The 302 message is for an old push destination. Ignoring it.");
      }
    }
  }
}
