package com.google.android.gms.common;

/**
 * Stand-in for Google Play Services' ConnectionCallbacks (obfuscated name as the code uses it):
 * a() is called once the client is connected.
 */
public interface c {

    void a();
}
