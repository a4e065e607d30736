package com.ralnerex.android.commons;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Handler;

import java.io.IOException;
import java.util.List;

/**
 * Turns a location into a street address with the platform Geocoder.
 */
public final class AddressResolver {

    private AddressResolver() {
        // utility class
    }

    /**
     * Looks the address up on a {@link GeocodeThread}, which replies to the handler.
     */
    public static void resolveAddress(Location location, Context context, Handler handler) {
        new GeocodeThread(location, context, handler).start();
    }

    /**
     * Returns the address lines joined by ", ", or null when the Geocoder knows none.
     */
    static String lookupAddress(Location location, Context context) throws IOException {
        List<Address> addresses = new Geocoder(context).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
        if (addresses == null || addresses.isEmpty()) {
            return null;
        }
        Address address = addresses.get(0);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            if (i > 0) {
                text.append(", ");
            }
            text.append(address.getAddressLine(i));
        }
        return text.toString();
    }
}
