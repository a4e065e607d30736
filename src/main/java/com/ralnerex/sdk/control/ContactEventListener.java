package com.ralnerex.sdk.control;

import com.ralnerex.sdk.events.ContactEvent;
import com.ralnerex.sdk.events.EventListener;

/**
 * Listener for contact events.
 */
public interface ContactEventListener extends EventListener<ContactEvent> {
}
