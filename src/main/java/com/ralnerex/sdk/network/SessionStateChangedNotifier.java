package com.ralnerex.sdk.network;

import com.ralnerex.sdk.events.AuthenticationEvent;
import com.ralnerex.sdk.events.ConnectionStatusChangedEvent;

public interface SessionStateChangedNotifier {

	/**
	 * Notify observers when the connection status changes.
	 */
	public void notifyConnectionStateChanged(ConnectionStatusChangedEvent event);
	
	/**
	 * notify observers of changes in the authentication status of the Session service.
	 * 
	 * @param event
	 */
	public void notifyAuthenticationStateChanged(AuthenticationEvent event);	
	
}
