/*
 * Base for models that publish events. Listeners are kept in a synchronized set, so adding an
 * equal listener twice keeps one entry, and the order of notification is unspecified.
 */
package com.ralnerex.sdk.control;

import com.ralnerex.sdk.events.Event;
import com.ralnerex.sdk.events.EventListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Dispatcher and manager of event listeners
 */
public abstract class EventDispatcher<T extends EventListener<E>, E extends Event<?>> {

    private final Set<T> listeners = Collections.synchronizedSet(new HashSet<T>());

    /**
     * Constructor.
     */
    protected EventDispatcher() {
    }

    /**
     * Register an event listener
     */
    public final void addListener(T listener) {
        // A null listener is rejected at once rather than failing later during dispatch.
        if (listener == null) {
            throw new NullPointerException("EventListener must not be null");
        }

        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /**
     * Clear an event listener
     */
    public final void removeListener(T listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Dispatch an event to listeners.
     */
    public void dispatchEvent(E event) {
        Collection<T> toBeNotified;
        synchronized (listeners) {
            // Listeners are copied under the lock and called outside it. A listener may therefore
            // add or remove listeners during dispatch, and such a change takes effect from the
            // next event.
            toBeNotified = new ArrayList<T>(listeners);
        }
        for (T l : toBeNotified) {
            l.onEvent(event);
        }
    }
}
