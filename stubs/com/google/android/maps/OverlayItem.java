package com.google.android.maps;

/**
 * Stand-in for Google Maps v1's OverlayItem: a point with a snippet (the title is not read).
 */
public class OverlayItem {

    private final GeoPoint point;
    private final String snippet;

    public OverlayItem(GeoPoint point, String title, String snippet) {
        this.point = point;
        this.snippet = snippet;
    }

    public GeoPoint getPoint() {
        return point;
    }

    public String getSnippet() {
        return snippet;
    }
}
