package com.google.android.gms.location;

import android.location.Location;

/**
 * Stand-in for Google Play Services' LocationListener (obfuscated name as the code uses it).
 */
public interface d {

    void a(Location location);
}
