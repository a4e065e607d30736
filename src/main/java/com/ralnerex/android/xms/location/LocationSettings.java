/*
 * Static accessors over the default SharedPreferences for the sharing-enabled flag, the distance
 * and the friends-only choice. initialize must run before any other call, because until then
 * preferences is null.
 */
package com.ralnerex.android.xms.location;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class LocationSettings {

    private static SharedPreferences preferences;

    public static void initialize(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean isLocationEnabled() {
        return preferences.getBoolean("location_enabled", false);
    }

    public static void setLocationEnabled(boolean enabled) {
        // commit writes synchronously, so the new value is persisted before the method returns.
        preferences.edit().putBoolean("location_enabled", enabled).commit();
    }

    public static int getDistance() {
        return preferences.getInt("location_distance", 10000);
    }

    public static void setDistance(int distance) {
        // Clamps to 10..10000 before saving: 5 is stored as 10, 25000 as 10000 and 500 unchanged,
        // with the upper bound equal to the getter's default.
        if (distance < 10) {
            distance = 10;
        } else if (distance > 10000) {
            distance = 10000;
        }
        preferences.edit().putInt("location_distance", distance).commit();
    }

    public static boolean isFriendsOnly() {
        return preferences.getBoolean("location_friends_only", false);
    }

    public static void setFriendsOnly(boolean friendsOnly) {
        preferences.edit().putBoolean("location_friends_only", friendsOnly).commit();
    }
}
