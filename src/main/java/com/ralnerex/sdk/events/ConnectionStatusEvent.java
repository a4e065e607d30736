/*
 * Reports a network connection status change as an event whose type is the new status, keeping the
 * old status alongside for listeners.
 */
package com.ralnerex.sdk.events;

import com.ralnerex.sdk.network.ConnectionStatus;

/**
 * Fires when the network connection status changes
 */
public final class ConnectionStatusEvent extends Event<ConnectionStatus> {

    private final ConnectionStatus oldStatus;
    private final ConnectionStatus newStatus;

    public ConnectionStatusEvent(ConnectionStatus oldStatus, ConnectionStatus newStatus) {
        // Because the new status is the type, getType() always equals getNewStatus().
        super(newStatus);

        this.oldStatus = oldStatus;
        this.newStatus = newStatus;
    }

    public ConnectionStatus getOldStatus() {
        return oldStatus;
    }

    public ConnectionStatus getNewStatus() {
        return newStatus;
    }

    @Override
    public String toString() {
        return "ConnectionStatus: " + oldStatus + " -> " + newStatus;
    }
}
