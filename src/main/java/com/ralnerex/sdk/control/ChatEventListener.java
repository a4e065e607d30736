/*
 * Marker interface fixing the generic event listener to ChatEvent; it adds no members.
 */
package com.ralnerex.sdk.control;

import com.ralnerex.sdk.events.ChatEvent;
import com.ralnerex.sdk.events.EventListener;

public interface ChatEventListener extends EventListener<ChatEvent> {

}
