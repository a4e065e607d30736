package com.google.android.gms.common;

/**
 * Stand-in for Google Play Services' OnConnectionFailedListener (obfuscated name as the code uses
 * it).
 */
public interface d {

    void a(a_2 result);
}
