/*
 * Location helpers: build a Location stamped with the current time, write one out as keyed values,
 * and check whether both the GPS and network providers are off.
 */
package com.ralnerex.sdk.events2;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public final class LocationUtils {
	
    /**
     * Longitude comes first here, the reverse of the setter order below.
     */
    public static Location createLocation(double longitude, double latitude) {
    	final Location location = new Location("");
    	location.setLatitude(latitude);
    	location.setLongitude(longitude);
    	location.setTime(System.currentTimeMillis());
    	return location;
    }

    /**
     * Provider is added only when non-null; an a.b.a.b thrown by json.a becomes an unchecked
     * IllegalStateException.
     */
    public static a.b.a.c toJson(Location location) {
		final a.b.a.c json = new a.b.a.c();
    	try {
    		json.a("longitude", location.getLongitude());
			json.a("latitude", location.getLatitude());
			json.a("time", location.getTime());
			json.a("accuracy", location.getAccuracy());
			if (location.getProvider() != null) {
				json.a("provider", location.getProvider());
			}
			return json;
		} catch (a.b.a.b e) {
    		throw new IllegalStateException("Error formatting Location to JSON");
		}
	}

	public static boolean isLocationDisabled(final Context context) {
		final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// True only when neither provider is enabled.
		return !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

}
