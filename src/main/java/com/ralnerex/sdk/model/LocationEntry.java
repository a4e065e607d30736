/*
 * Contact built for a location report. The id, name, coordinates, distance, TTL and timestamp are
 * stored as properties under LocationKey keys, and toString returns the contact id.
 */
package com.ralnerex.sdk.model;

public final class LocationEntry extends Contact {

    public LocationEntry(final String contactId, final double latitude, final double longitude, final String name, final int distance, final int ttl, final long timestamp) {
        super(true);

        // Each number is boxed to match the class its LocationKey declares, for example latitude
        // as Double and TTL as Integer.
        setProperty(ContactField.USER_ID, contactId);
        setProperty(ContactProperty.DISPLAY_NAME, name);
        setProperty(LocationKey.LATITUDE, Double.valueOf(latitude));
        setProperty(LocationKey.LONGITUDE, Double.valueOf(longitude));
        setProperty(LocationKey.DISTANCE, Integer.valueOf(distance));
        setProperty(LocationKey.TTL, Integer.valueOf(ttl));
        setProperty(LocationKey.TIMESTAMP, Long.valueOf(timestamp));
    }

    @Override
    public final String toString() {
        return getContactId();
    }
}
