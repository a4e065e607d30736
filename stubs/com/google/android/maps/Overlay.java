package com.google.android.maps;

import android.view.MotionEvent;

/**
 * Stand-in for Google Maps v1's Overlay: a layer of a MapView that may take touches and taps. It
 * draws nothing.
 */
public abstract class Overlay {

    public boolean onTap(GeoPoint point, MapView mapView) {
        return false;
    }

    public boolean onTouchEvent(MotionEvent event, MapView mapView) {
        return false;
    }
}
