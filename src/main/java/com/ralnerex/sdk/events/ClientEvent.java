/*
 * Client events whose only payload is a message id, stored as Event data.
 */
package com.ralnerex.sdk.events;

public class ClientEvent extends Event<ClientEvent.Type> {

    public enum Type {
        DISCOVERY_RESULT,
        LAST_CHUNK_UPLOAD;

    }

    public ClientEvent(final Type type, final String messageId) {
        super(type, messageId);
    }

}
