/*
 * Announces updated contact locations; the table maps a String key to a LocationEntry and travels
 * as Event data.
 */
package com.ralnerex.sdk.events;

import com.ralnerex.sdk.model.LocationEntry;

import java.util.Hashtable;

public final class NearbyContactsUpdateEvent extends Event<NearbyContactsUpdateEvent.Type> {

    public enum Type { CONTACTS_LOCATION_UPDATED; }

    public NearbyContactsUpdateEvent(final Type type, final Hashtable<String, LocationEntry> contacts) {
        super(type, contacts);
    }

    /**
     * Casts Event data back to the table given at construction.
     */
    public Hashtable<String, LocationEntry> getContacts() {
        return (Hashtable) super.getData();
    }

    public String toString() {
        return "NearbyContactsUpdateEvent: " + getType();
    }

}
