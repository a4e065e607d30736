package com.ralnerex.sdk;

import com.ralnerex.sdk.events.Event;

/**
 * The interface class that must implement methods to handle the processing of
 * events that this client is configured to send to a server.
 * 
 * @see ServerEventSender
 * 
 */
public interface EventHandler {

	/**
	 * Handles the processing of a {@link com.ralnerex.sdk.events.Event}.
	 * 
	 * @param event		The <code>Event</code> to process.
	 */
	void handleEvent(final Event event);
}
