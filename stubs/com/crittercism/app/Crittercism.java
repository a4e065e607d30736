package com.crittercism.app;

import android.util.Log;

/**
 * Stand-in for the Crittercism crash-reporting SDK: sends nothing, and records what it is told in
 * the log (b = leaveBreadcrumb).
 */
public final class Crittercism {

    private Crittercism() {
    }

    public static void b(String breadcrumb) {
        Log.i("Crittercism", "breadcrumb: " + breadcrumb);
    }
}
