package com.ralnerex.android.xms.ui.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * A list laid out from left to right that scrolls and flings sideways. Only the items in view
 * are children; leftViewIndex is the last item wholly left of the view.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
    ListAdapter adapter;
    int leftViewIndex = -1;
    int nextX;
    OnItemClickListener onItemClickListener;
    OnItemSelectedListener onItemSelectedListener;
    private int maxX;
    private final Scroller scroller;
    private final GestureDetector gestureDetector;
    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            synchronized (HorizontalListView.this) {
                nextX = 0;
            }
            requestLayout();
        }
    };
    private final Runnable layoutRunnable = new Runnable() {
        @Override
        public void run() {
            requestLayout();
        }
    };

    public HorizontalListView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, new HorizontalListGestureListener(this));
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(final ListAdapter newAdapter) {
        if (adapter != null) {
            adapter.unregisterDataSetObserver(dataObserver);
        }
        adapter = newAdapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataObserver);
        }
        dataObserver.onInvalidated();
    }

    @Override
    public void setOnItemClickListener(final OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    @Override
    public void setOnItemSelectedListener(final OnItemSelectedListener listener) {
        onItemSelectedListener = listener;
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(final int position) {
    }

    @Override
    protected synchronized void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        removeAllViewsInLayout();
        if (adapter == null) {
            return;
        }
        if (scroller.computeScrollOffset()) {
            nextX = scroller.getCurrX();
        }
        final int widthSpec = MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST);
        final int heightSpec = MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST);
        final View[] items = new View[adapter.getCount()];
        int total = 0;
        for (int i = 0; i < items.length; i++) {
            items[i] = adapter.getView(i, null, this);
            items[i].measure(widthSpec, heightSpec);
            total += items[i].getMeasuredWidth();
        }
        maxX = Math.max(0, total - getWidth());
        nextX = Math.max(0, Math.min(nextX, maxX));
        leftViewIndex = -1;
        int x = -nextX;
        for (int i = 0; i < items.length && x < getWidth(); i++) {
            final int width = items[i].getMeasuredWidth();
            if (x + width <= 0) {
                leftViewIndex = i;
            } else {
                LayoutParams params = items[i].getLayoutParams();
                if (params == null) {
                    params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                }
                addViewInLayout(items[i], -1, params, true);
                items[i].layout(x, 0, x + width, items[i].getMeasuredHeight());
            }
            x += width;
        }
        if (!scroller.isFinished()) {
            post(layoutRunnable);
        }
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent event) {
        final boolean handled = super.dispatchTouchEvent(event);
        return gestureDetector.onTouchEvent(event) || handled;
    }

    final boolean handleDown() {
        scroller.forceFinished(true);
        return true;
    }

    final boolean handleFling(final float velocityX) {
        synchronized (this) {
            scroller.fling(nextX, 0, (int) -velocityX, 0, 0, maxX, 0, 0);
        }
        requestLayout();
        return true;
    }
}
