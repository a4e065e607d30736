/*
 * Reports a changed session property: the property name is kept here and the new value goes to
 * Event as data, which toString casts back to String.
 */
package com.ralnerex.sdk.events;

public final class ClientSessionEvent extends Event<ClientSessionEvent.Type> {

    public enum Type { PROPERTY_CHANGED }

    private final String property;

    public ClientSessionEvent(final Type type, final String property, final String dataValue) {
        super(type, dataValue);
        this.property = property;
    }

    public String toString() {
        return "ClientSessionEvent: " + getType() + " Property: " + property + " Value: " + (String) getData();
    }

}
