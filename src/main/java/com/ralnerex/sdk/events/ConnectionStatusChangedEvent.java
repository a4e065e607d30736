/*
 * Event raised when a connection moves from one status to another, holding both the old and the
 * new status for listeners to compare.
 */
package com.ralnerex.sdk.events;

import com.ralnerex.sdk.network.ConnectionStatus;

public class ConnectionStatusChangedEvent extends Event {
    private final ConnectionStatus previous;
    private final ConnectionStatus current;

    public ConnectionStatusChangedEvent(final ConnectionStatus previous, final ConnectionStatus current) {

        // The new status, not the old one, is what gets passed to the Event constructor.
        super(current);

        this.previous = previous;
        this.current = current;

    }

    public ConnectionStatus getPrevious() {

        return previous;

    }

    public ConnectionStatus getCurrent() {

        return current;

    }

    public String toString() {

        return new StringBuffer().append("ConnectionStatusChangedEvent: ")
                .append(previous).append(" -> ").append(current).toString();
    }

}
