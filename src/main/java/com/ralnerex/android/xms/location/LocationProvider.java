/*
 * Owns one location client and its LocationClientListener, passing the listener in as both client
 * callbacks and exposing connect, disconnect and last-location queries. Subscribers receive
 * locations through the static publishLocation bus post.
 */
package com.ralnerex.android.xms.location;

import android.content.Context;
import android.location.Location;

import com.ralnerex.sdk.events2.BusProvider;

public final class LocationProvider {

    final LocationClientListener listener;
    final com.google.android.gms.location.c client;

    static void publishLocation(Location location) {
        BusProvider.getBus().post(LocationEvent.fromLocation(location));
    }

    public LocationProvider(Context applicationContext) {
        listener = new LocationClientListener(this);
        client = new com.google.android.gms.location.c(applicationContext, listener, listener);
    }

    public final void connect() {
        // Calls client.b() only when client.d() and client.e() are both false; otherwise repeated
        // connect calls do nothing.
        if (!client.d() && !client.e()) {
            client.b();
        }
    }

    public final void disconnect() {
        listener.unregister();
    }

    public final Location getLastLocation() {
        return (client.d()) ? client.a() : null;
    }
}
