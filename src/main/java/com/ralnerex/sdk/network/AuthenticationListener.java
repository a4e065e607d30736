package com.ralnerex.sdk.network;

import com.ralnerex.sdk.events.AuthenticationEvent;

/**
 * Told by the communicator how each bind (authentication) attempt ended.
 */
public interface AuthenticationListener {

    void onAuthenticationEvent(AuthenticationEvent event);
}
