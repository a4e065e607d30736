package com.google.android.maps;

/**
 * Stand-in for Google Maps v1's MapController: moves the camera of its MapView at once (no
 * animation).
 */
public class MapController {

    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public void animateTo(GeoPoint point) {
        mapView.setCamera(point, mapView.zoom);
    }

    public int setZoom(int zoomLevel) {
        mapView.setCamera(mapView.center, zoomLevel);
        return mapView.zoom;
    }

    /** Zooms in as far as the view still shows both spans around the current centre. */
    public void zoomToSpan(int latSpanE6, int lonSpanE6) {
        int zoom = MapView.MAX_ZOOM;
        while (zoom > 1 && !mapView.fits(latSpanE6, lonSpanE6, zoom)) {
            zoom--;
        }
        setZoom(zoom);
    }
}
