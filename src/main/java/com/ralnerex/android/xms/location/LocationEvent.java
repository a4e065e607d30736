/*
 * Immutable bus message that carries either a Location or a result object. fromLocation rejects
 * null, and a location event gets a result built from 0 and null, so getResult() has a value for
 * it. A result event has a null location.
 */
package com.ralnerex.android.xms.location;

import android.location.Location;

public final class LocationEvent {
    private final Location location;
    private final com.google.android.gms.common.a_2 result;

    public static LocationEvent fromLocation(final Location location) {
        return new LocationEvent(location);
    }

    public static LocationEvent fromResult(final com.google.android.gms.common.a_2 result) {
        return new LocationEvent(result);
    }

    private LocationEvent(Location location) {
        if (location == null) {
            throw new IllegalArgumentException("Location cannot be NULL");
        }
        this.location = location;
        this.result = new com.google.android.gms.common.a_2(0, null);
    }

    private LocationEvent(com.google.android.gms.common.a_2 result) {
        this.result = result;
        this.location = null;
    }

    public final Location getLocation() {
        return location;
    }

    public final com.google.android.gms.common.a_2 getResult() {
        return result;
    }
}
