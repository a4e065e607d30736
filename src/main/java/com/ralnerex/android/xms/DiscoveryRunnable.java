/*
 * Uploads the device's contacts for discovery and waits for the server's answer. It connects the
 * client if it is disconnected, registers a DiscoveryEventListener, uploads the address book under
 * the device id and full phone number, then sleeps 20 seconds. If nothing fails, the listener
 * stays registered, so the answer can still arrive later. On a protocol or I/O failure the
 * listener is removed and the session cache is cleared.
 */
package com.ralnerex.android.xms;

import com.ralnerex.sdk.Client;
import com.ralnerex.sdk.ProtocolException2;
import com.ralnerex.sdk.control.ClientEventListener;
import com.ralnerex.sdk.events.DiscoveryEvent;
import com.ralnerex.sdk.network.ConnectionStatus;

import java.io.IOException;

final class DiscoveryRunnable implements Runnable {
  final RegistrationControl registration;

  DiscoveryRunnable(final RegistrationControl registration) {
    this.registration = registration;
  }

  @Override
  public void run() {
    final VcardContactsProvider contactsProvider = new VcardContactsProvider(registration.context);
    final ClientEventListener discoveryListener = new DiscoveryEventListener(this);
    final Client client = registration.appComponent.getClient();
    boolean connectionError = false;
    try {
      if (client.getConnectionStatus() == ConnectionStatus.DISCONNECTED) {
        client.connectSynchronously();
      }
      client.addListener(discoveryListener);
      client.uploadAddressBook(registration.getDeviceId(), registration.getFullPhoneNumber(), contactsProvider);
      try {
        // An interruption only ends the 20-second wait early.
        Thread.sleep(20000);
      } catch (final InterruptedException ignored) {
      }
      // setRegistrationState sets DISCOVERY_STATE before submitting this runnable, so this branch
      // runs only if something else changed the state. It passes a DiscoveryEvent(false) to the
      // listener, which acts on it only if its type is DISCOVERY_RESULT.
      if (registration.registrationState != RegistrationControl.CLIENT_DISCOVERED_STATE
              && registration.registrationState != RegistrationControl.DISCOVERY_STATE) {
        discoveryListener.onEvent(new DiscoveryEvent(false));
      }
    } catch (final ProtocolException2 e) {
      registration.handleClientError(e);
      connectionError = true;
    } catch (final IOException e) {
      registration.handleConnectionError(e);
      connectionError = true;
    }
    if (connectionError) {
      client.removeListener(discoveryListener);
      XmsControl.initialize(registration.context).clearSessionCache();
    }
  }
}
