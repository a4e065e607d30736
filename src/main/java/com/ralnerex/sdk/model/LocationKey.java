/*
 * Defines the five ContactProperty keys that LocationEntry uses for location data, each pairing a
 * name with the class of value stored under it.
 */
package com.ralnerex.sdk.model;

public final class LocationKey extends ContactProperty {

    public static final LocationKey LATITUDE = new LocationKey("LATITUDE", LocationKey.DOUBLE_TYPE);
    public static final LocationKey LONGITUDE = new LocationKey("LONGITUDE", LocationKey.DOUBLE_TYPE);
    public static final LocationKey DISTANCE = new LocationKey("DISTANCE", LocationKey.INTEGER_TYPE);
    public static final LocationKey TTL = new LocationKey("TTL", LocationKey.INTEGER_TYPE);
    public static final LocationKey TIMESTAMP = new LocationKey("TIMESTAMP", LocationKey.LONG_TYPE);
    /**
     * VALUES must come after the five constants. Static fields initialize in textual order, so
     * declaring it earlier would fill it with nulls.
     */
    private static final LocationKey[] VALUES = { LATITUDE, LONGITUDE, DISTANCE, TTL, TIMESTAMP };

    protected LocationKey(final String name, final Class type) {
        super(name, type);
    }
}
