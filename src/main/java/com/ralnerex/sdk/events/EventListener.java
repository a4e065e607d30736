package com.ralnerex.sdk.events;

/**
 * <p>The root listener interface for receiving events.
 */
public interface EventListener<E extends Event> {
    /**
     * <p>Invoked when an event occurs.
     */
    public void onEvent(E event);
}
