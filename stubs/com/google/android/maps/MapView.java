package com.google.android.maps;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Maps v1's MapView: a view that draws no map. It keeps a camera (centre and
 * zoom) in the Web Mercator projection of 256-pixel tiles, places its child views at their map
 * points, hands touches to its overlays and tells them of taps.
 */
public class MapView extends ViewGroup {

    static final int MAX_ZOOM = 21;

    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller = new MapController(this);
    private final GestureDetector tapDetector;
    GeoPoint center = new GeoPoint(0, 0);
    int zoom = 1;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                final GeoPoint point = getProjection().fromPixels((int) event.getX(), (int) event.getY());
                for (int i = overlays.size() - 1; i >= 0; i--) {
                    if (overlays.get(i).onTap(point, MapView.this)) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public MapController getController() {
        return controller;
    }

    public void setBuiltInZoomControls(boolean on) {
    }

    public void setSatellite(boolean on) {
    }

    public Projection getProjection() {
        return new Projection() {
            @Override
            public Point toPixels(GeoPoint point, Point out) {
                final Point result = out != null ? out : new Point();
                result.set((int) Math.round(worldX(point.getLongitudeE6()) - worldX(center.getLongitudeE6())) + getWidth() / 2,
                        (int) Math.round(worldY(point.getLatitudeE6(), zoom) - worldY(center.getLatitudeE6(), zoom)) + getHeight() / 2);
                return result;
            }

            @Override
            public GeoPoint fromPixels(int x, int y) {
                final double size = 256.0 * (1 << zoom);
                final double wx = worldX(center.getLongitudeE6()) + x - getWidth() / 2;
                final double wy = worldY(center.getLatitudeE6(), zoom) + y - getHeight() / 2;
                final double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / size))));
                return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round((wx / size * 360 - 180) * 1E6));
            }
        };
    }

    private double worldX(int longitudeE6) {
        return (longitudeE6 / 1E6 + 180) / 360 * 256.0 * (1 << zoom);
    }

    private static double worldY(int latitudeE6, int zoom) {
        final double lat = Math.toRadians(Math.max(-85.05, Math.min(85.05, latitudeE6 / 1E6)));
        return (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * 256.0 * (1 << zoom);
    }

    /** Whether the spans around the centre fit in this view at the given zoom. */
    final boolean fits(int latSpanE6, int lonSpanE6, int zoomLevel) {
        final double lonPixels = lonSpanE6 / 360E6 * 256.0 * (1 << zoomLevel);
        final double latPixels = worldY(center.getLatitudeE6() - latSpanE6 / 2, zoomLevel)
                - worldY(center.getLatitudeE6() + latSpanE6 / 2, zoomLevel);
        return lonPixels <= getWidth() && latPixels <= getHeight();
    }

    final void setCamera(GeoPoint newCenter, int newZoom) {
        center = newCenter;
        zoom = Math.max(1, Math.min(MAX_ZOOM, newZoom));
        requestLayout();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        for (int i = overlays.size() - 1; i >= 0; i--) {
            if (overlays.get(i).onTouchEvent(event, this)) {
                return true;
            }
        }
        tapDetector.onTouchEvent(event);
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final Projection projection = getProjection();
        final Point point = new Point();
        final Rect bounds = new Rect();
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            final ViewGroup.LayoutParams params = child.getLayoutParams();
            if (params instanceof LayoutParams && ((LayoutParams) params).point != null) {
                final LayoutParams lp = (LayoutParams) params;
                projection.toPixels(lp.point, point);
                point.offset(lp.x, lp.y);
                Gravity.apply(lp.alignment, child.getMeasuredWidth(), child.getMeasuredHeight(),
                        new Rect(point.x, point.y, point.x, point.y), bounds);
            } else {
                bounds.set(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
            }
            child.layout(bounds.left, bounds.top, bounds.right, bounds.bottom);
        }
    }

    /** Places a child view at a map point, offset by x and y pixels and aligned on that spot. */
    public static class LayoutParams extends ViewGroup.LayoutParams {

        public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

        final GeoPoint point;
        final int x;
        final int y;
        final int alignment;

        public LayoutParams(int width, int height, GeoPoint point, int x, int y, int alignment) {
            super(width, height);
            this.point = point;
            this.x = x;
            this.y = y;
            this.alignment = alignment;
        }
    }
}
