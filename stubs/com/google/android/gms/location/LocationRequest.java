package com.google.android.gms.location;

/**
 * Stand-in for Google Play Services' LocationRequest: a(int) = setPriority (100 high accuracy,
 * 102 balanced), a(long) = setInterval in ms, a(float) = setSmallestDisplacement in metres.
 */
public class LocationRequest {

    int priority = 102;
    long interval = 3600000L;
    float smallestDisplacement;

    public LocationRequest a(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest a(long interval) {
        this.interval = interval;
        return this;
    }

    public LocationRequest a(float smallestDisplacement) {
        this.smallestDisplacement = smallestDisplacement;
        return this;
    }
}
