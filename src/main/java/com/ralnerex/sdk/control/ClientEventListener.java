/*
 * Marker interface fixing the generic event listener to ClientEvent; it adds no members.
 */
package com.ralnerex.sdk.control;

import com.ralnerex.sdk.events.ClientEvent;
import com.ralnerex.sdk.events.EventListener;

public interface ClientEventListener extends EventListener<ClientEvent> {

}
