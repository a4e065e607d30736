package com.google.android.maps;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Maps v1's ItemizedOverlay: a list of items, each marked with a drawable; a
 * tap that falls on an item's marker goes to onTap(index). It draws nothing.
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

    private final Drawable defaultMarker;
    private final List<Item> items = new ArrayList<Item>();

    public ItemizedOverlay(Drawable defaultMarker) {
        this.defaultMarker = defaultMarker;
    }

    /** Sets the bounds so that the marker's bottom centre lies on the item's point. */
    protected static Drawable boundCenterBottom(Drawable marker) {
        final int width = marker.getIntrinsicWidth();
        final int height = marker.getIntrinsicHeight();
        marker.setBounds(-width / 2, -height, width - width / 2, 0);
        return marker;
    }

    protected abstract Item createItem(int index);

    public abstract int size();

    /** Reads the items afresh through createItem. */
    protected final void populate() {
        items.clear();
        for (int i = 0; i < size(); i++) {
            items.add(createItem(i));
        }
    }

    public final Item getItem(int index) {
        return items.get(index);
    }

    /** Nothing is drawn, so there is no focus to show. */
    protected void setLastFocusedIndex(int index) {
    }

    protected boolean onTap(int index) {
        return false;
    }

    @Override
    public boolean onTap(GeoPoint point, MapView mapView) {
        final Projection projection = mapView.getProjection();
        final Point tap = projection.toPixels(point, null);
        final Point spot = new Point();
        final Rect bounds = defaultMarker.getBounds();
        for (int i = items.size() - 1; i >= 0; i--) {
            projection.toPixels(items.get(i).getPoint(), spot);
            if (bounds.contains(tap.x - spot.x, tap.y - spot.y)) {
                return onTap(i);
            }
        }
        return false;
    }
}
