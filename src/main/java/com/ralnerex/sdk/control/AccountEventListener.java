package com.ralnerex.sdk.control;

import com.ralnerex.sdk.events.AuthenticationEvent;
import com.ralnerex.sdk.events.ConnectionStatusChangedEvent;

/**
 * This interface is implemented by classes that need to listen for account
 * related events. The AccountControl class manages instances of this interface
 * that are registered with it. For each event, interested objects get
 * notification by using the normal notifications methods in this interface.
 */
public interface AccountEventListener {

    /**
     * Called on the thread that reports the change. Anything thrown is logged and swallowed by
     * AccountControl.
     */
    void authenticationStateChanged(AuthenticationEvent event);

    /**
     * Listeners registered or removed during this call are only affected from the next event.
     */
    void connectionStateChanged(ConnectionStatusChangedEvent event);
}
