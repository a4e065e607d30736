package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.a_2;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Play Services' LocationClient (obfuscated name as the code uses it),
 * answering from the system's LocationManager: b() = connect, c() = disconnect, d() =
 * isConnected, e() = isConnecting, a() = getLastLocation, a(request, listener) =
 * requestLocationUpdates, a(listener) = removeLocationUpdates. Callbacks come on the main thread.
 */
public class c {

    private final LocationManager manager;
    private final com.google.android.gms.common.c callbacks;
    private final com.google.android.gms.common.d failedListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<d, LocationListener> listeners = new HashMap<d, LocationListener>();
    private boolean connecting;
    private boolean connected;

    public c(Context context, com.google.android.gms.common.c callbacks,
            com.google.android.gms.common.d failedListener) {
        this.manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.callbacks = callbacks;
        this.failedListener = failedListener;
    }

    public synchronized void b() {
        connecting = true;
        handler.post(this::finishConnect);
    }

    private void finishConnect() {
        synchronized (this) {
            if (!connecting) {
                return;
            }
            connecting = false;
            connected = manager != null;
        }
        if (connected) {
            callbacks.a();
        } else {
            failedListener.a(new a_2(1, null));
        }
    }

    public synchronized void c() {
        for (LocationListener listener : listeners.values()) {
            manager.removeUpdates(listener);
        }
        listeners.clear();
        connecting = false;
        connected = false;
    }

    public synchronized boolean d() {
        return connected;
    }

    public synchronized boolean e() {
        return connecting;
    }

    /** The newest fix any enabled provider knows, or null. */
    public Location a() {
        Location newest = null;
        for (String provider : manager.getProviders(true)) {
            final Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }

    /** High accuracy (100) listens to GPS, any other priority to the network provider, if enabled. */
    public synchronized void a(LocationRequest request, d listener) {
        final String provider = request.priority == 100 ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        if (manager.isProviderEnabled(provider)) {
            a(listener);
            final LocationListener systemListener = listener::a;
            listeners.put(listener, systemListener);
            manager.requestLocationUpdates(provider, request.interval, request.smallestDisplacement,
                    systemListener, Looper.getMainLooper());
        }
    }

    public synchronized void a(d listener) {
        final LocationListener systemListener = listeners.remove(listener);
        if (systemListener != null) {
            manager.removeUpdates(systemListener);
        }
    }
}
