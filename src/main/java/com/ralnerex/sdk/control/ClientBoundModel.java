/*
 * Event dispatcher base that also holds a Client; the client stays null until setClient is called,
 * and only setClient may be overridden.
 */
package com.ralnerex.sdk.control;

import com.ralnerex.sdk.Client;
import com.ralnerex.sdk.events.Event;
import com.ralnerex.sdk.events.EventListener;

public abstract class ClientBoundModel<T extends EventListener<E>, E extends Event<?>>
        extends EventDispatcher<T, E> {

    private Client client;

    public void setClient(Client client) {
        this.client = client;
    }

    public final Client getClient() {
        return client;
    }

}
