/*
 * Chat message that always holds a non-null Android Location, taken either directly or rebuilt
 * from an a.b.a.c value whose longitude, latitude, accuracy, time and optional provider entries
 * are copied onto a new Location.
 */
package com.ralnerex.sdk.model;

import android.location.Location;
import com.ralnerex.sdk.events2.LocationUtils;

public final class LocationChatMessage extends ChatMessage {

    private final Location location;

    public LocationChatMessage(String id, long timestamp, String from, String to, String message, Location location, int status) {
        super(id, timestamp, from, to, message, status);
        if (location == null) {
            throw new IllegalArgumentException("LocationChatMessage location must be specified");
        }
        this.location = location;
    }

    public LocationChatMessage(String id, long timestamp, String from, String to, String message, int status, a.b.a.c json) throws a.b.a.b {
        super(id, timestamp, from, to, message, status);
        if (json == null) {
            // A null source is reported with the same message as a missing location.
            throw new IllegalArgumentException("LocationChatMessage location must be specified");
        }
        Location loc = LocationUtils.createLocation(json.b("longitude"), json.b("latitude"));
        // Location accuracy is a float, so the value read here is narrowed with a cast.
        loc.setAccuracy((float)json.b("accuracy"));
        loc.setTime(json.f("time"));
        // The provider is set only when json.h("provider") is true; otherwise the Location keeps
        // whatever provider createLocation gave it.
        if (json.h("provider")) {
            loc.setProvider(json.g("provider"));
        }
        this.location = loc;
    }

    public Location getLocation() {
        return location;
    }

    public String toString() {
        return super.toString()+" "+location.toString();
    }

    public a.b.a.c serialize() {
        return LocationUtils.toJson(location);
    }

}
