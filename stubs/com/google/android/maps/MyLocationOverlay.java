package com.google.android.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Maps v1's MyLocationOverlay: follows the fixes of the system's
 * LocationManager while enabled, runs the first-fix tasks on the main thread, and takes a tap on
 * the user's own spot as dispatchTap(). It draws nothing.
 */
public class MyLocationOverlay extends Overlay implements LocationListener {

    private final LocationManager manager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Runnable> firstFixTasks = new ArrayList<Runnable>();
    private final List<LocationListener> providerListeners = new ArrayList<LocationListener>();
    private final float tapRadius;
    private Location lastFix;

    public MyLocationOverlay(Context context, MapView mapView) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        tapRadius = 24 * context.getResources().getDisplayMetrics().density;
    }

    /** Asks every enabled provider for fixes; false when none is enabled. */
    public synchronized boolean enableMyLocation() {
        final List<String> providers = manager.getProviders(true);
        for (String provider : providers) {
            final LocationListener listener = this::onLocationChanged;
            providerListeners.add(listener);
            manager.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
        }
        return !providers.isEmpty();
    }

    public synchronized void disableMyLocation() {
        for (LocationListener listener : providerListeners) {
            manager.removeUpdates(listener);
        }
        providerListeners.clear();
    }

    @Override
    public synchronized void onLocationChanged(Location location) {
        lastFix = location;
        for (Runnable task : firstFixTasks) {
            handler.post(task);
        }
        firstFixTasks.clear();
    }

    public synchronized Location getLastFix() {
        return lastFix;
    }

    public synchronized GeoPoint getMyLocation() {
        return lastFix == null ? null
                : new GeoPoint((int) (lastFix.getLatitude() * 1E6), (int) (lastFix.getLongitude() * 1E6));
    }

    /** Runs the task once there is a fix: at once (posted) if there is one already. */
    public synchronized boolean runOnFirstFix(Runnable task) {
        if (lastFix != null) {
            handler.post(task);
            return true;
        }
        firstFixTasks.add(task);
        return false;
    }

    protected boolean dispatchTap() {
        return false;
    }

    @Override
    public boolean onTap(GeoPoint point, MapView mapView) {
        final GeoPoint me = getMyLocation();
        if (me == null) {
            return false;
        }
        final Projection projection = mapView.getProjection();
        final android.graphics.Point tap = projection.toPixels(point, null);
        final android.graphics.Point spot = projection.toPixels(me, null);
        return Math.hypot(tap.x - spot.x, tap.y - spot.y) <= tapRadius && dispatchTap();
    }
}
