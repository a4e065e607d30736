/*
 * Waits for the result of an address book upload. On a DISCOVERY_RESULT event it unregisters
 * itself from the client and sets the registration to CLIENT_DISCOVERED_STATE, and it ignores
 * events of any other type.
 */
package com.ralnerex.android.xms;

import com.ralnerex.sdk.control.ClientEventListener;
import com.ralnerex.sdk.events.ClientEvent;
import com.ralnerex.sdk.events.Event;

final class DiscoveryEventListener implements ClientEventListener {
  final DiscoveryRunnable discoveryOwner;

  DiscoveryEventListener(final DiscoveryRunnable discoverRunnable) {
    this.discoveryOwner = discoverRunnable;
  }

  @Override
  public void onEvent(final ClientEvent event) {
    if (event.getType() == ClientEvent.Type.DISCOVERY_RESULT) {
      discoveryOwner.registration.appComponent.getClient().removeListener(this);
      discoveryOwner.registration.setRegistrationState(RegistrationControl.CLIENT_DISCOVERED_STATE);
    }
  }
}
