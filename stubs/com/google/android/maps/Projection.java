package com.google.android.maps;

import android.graphics.Point;

/**
 * Stand-in for Google Maps v1's Projection: turns points on the map into view pixels and back.
 */
public interface Projection {

    Point toPixels(GeoPoint point, Point out);

    GeoPoint fromPixels(int x, int y);
}
