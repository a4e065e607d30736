/*
 * Turns gestures detected on a HorizontalListView into list actions. Down and fling are delegated
 * to the list, and a scroll shifts its pending offset and asks for a new layout. A confirmed
 * single tap is hit-tested against the visible children to report both a click and a selection.
 */
package com.ralnerex.android.xms.ui.view;

import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

final class HorizontalListGestureListener extends GestureDetector.SimpleOnGestureListener {
    final HorizontalListView listView;

    HorizontalListGestureListener(HorizontalListView listview) {
        super();
        this.listView = listview;
    }

    @Override
    public final boolean onDown(MotionEvent e) {
        return listView.handleDown();
    }

    @Override
    public final boolean onFling(MotionEvent e1, MotionEvent e2, float vX, float vY) {
        return listView.handleFling(vX);
    }

    @Override
    public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        synchronized (listView) {
            // GestureDetector gives distanceX as the previous x minus the current x, so dragging
            // the finger left makes it positive and raises the offset; the new offset only takes
            // effect in the layout requested next.
            listView.nextX += (int) distanceX;
        }
        listView.requestLayout();
        return true;
    }

    @Override
    public final boolean onSingleTapConfirmed(MotionEvent e) {
        Rect rect = new Rect();
        for (int i = 0; i < listView.getChildCount(); i++) {
            View v = listView.getChildAt(i);
            int left = v.getLeft();
            int right = v.getRight();
            rect.set(left, v.getTop(), right, v.getBottom());
            if (rect.contains((int) e.getX(), (int) e.getY())) {
                if (listView.onItemClickListener != null) {
                    // Child i maps to adapter position leftViewIndex + 1 + i; with leftViewIndex
                    // 4, the third child (i = 2) reports 4 + 1 + 2 = 7.
                    listView.onItemClickListener.onItemClick(listView, v, listView.leftViewIndex + 1 + i,
                            listView.adapter.getItemId(listView.leftViewIndex + 1 + i));
                }
                if (listView.onItemSelectedListener != null) {
                    listView.onItemSelectedListener.onItemSelected(listView, v, listView.leftViewIndex + 1 + i,
                            listView.adapter.getItemId(listView.leftViewIndex + 1 + i));
                }
                // Only the first child containing the tap is reported, and the tap counts as
                // handled even when no child was hit.
                break;
            }
        }

        return true;
    }

}
