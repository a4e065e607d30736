/*
 * Receives the location client's callbacks for its owning LocationProvider and turns them into
 * LocationEvent posts on the shared event bus. The no-argument a() registers with the bus,
 * publishes the last known fix and hands the client the request built in the constructor.
 * a(Location) and the result callback post events, and unregister undoes the bus registration
 * before calling client.c().
 */
package com.ralnerex.android.xms.location;

import android.location.Location;

import com.ralnerex.sdk.events2.BusProvider;
import com.ralnerex.util.Log2;
import com.google.android.gms.location.LocationRequest;

final class LocationClientListener implements com.google.android.gms.common.c, com.google.android.gms.common.d,
        com.google.android.gms.location.d {
    final LocationProvider provider;
    private final LocationRequest request;

    LocationClientListener(LocationProvider provider) {
        this.provider = provider;
        this.request = new LocationRequest();
        this.request.a(102);
        this.request.a(60000L);
        this.request.a(500f);
    }

    @Override
    public final void a() {
        registerForUpdates();
    }

    /**
     * Synchronized on this object together with unregister, so registration and teardown cannot
     * interleave; it does nothing while client.d() is false.
     */
    private synchronized void registerForUpdates() {
        if (provider.client.d()) {
            Log2.debug("XMSLocationProvider", "registerEventBus");
            BusProvider.getBus().register(this);
            final Location location = provider.getLastLocation();
            if (location != null) {
                LocationProvider.publishLocation(location);
            }
            provider.client.a(request, this);
        }
    }

    public final synchronized void unregister() {
        Log2.debug("XMSLocationProvider", "unregisterEventBus");
        BusProvider.getBus().unregister(this);
        // provider.listener is this same instance, because LocationProvider constructs it with
        // itself, so the client gets back the object it was handed at registration.
        if (provider.client.d()) {
            provider.client.a(provider.listener);
        }
        // Runs whether or not client.d() held.
        provider.client.c();
    }

    @Override
    public final void a(com.google.android.gms.common.a_2 result) {
        BusProvider.getBus().post(LocationEvent.fromResult(result));
    }

    @Override
    public final void a(Location location) {
        LocationProvider.publishLocation(location);
    }
}
