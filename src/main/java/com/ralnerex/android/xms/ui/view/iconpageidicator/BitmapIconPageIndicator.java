/*
 * Page indicator that draws one ImageView tab per page of a ViewPager whose adapter implements
 * IconPageAdapter, with each icon loaded by that adapter. The selected tab is fully opaque (alpha
 * 255) and the others are half transparent (128). currentPage records which tab is bright, so
 * setCurrentItem can dim it when the selection moves. Tabs are rebuilt in notifyDataSetChanged,
 * and each carries its index as a tag that the shared IndicatorClickListener reads on a tap.
 */
package com.ralnerex.android.xms.ui.view.iconpageidicator;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.viewpagerindicator.IconPageIndicator;

public class BitmapIconPageIndicator extends IconPageIndicator {
    private final int paddingX;
    private final int paddingY;
    private IconPageAdapter adapter;
    private final View.OnClickListener clickListener;
    private int currentPage;

    public BitmapIconPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        clickListener = new IndicatorClickListener(this);
        paddingX = context.getResources().getDimensionPixelSize(2131558455);
        paddingY = context.getResources().getDimensionPixelSize(2131558456);
        // The first child, cast to LinearLayout in the other methods, is the row holding the tabs;
        // it is placed vertically centred at the left.
        getChildAt(0).setLayoutParams(new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER_VERTICAL | Gravity.LEFT));
    }

    public BitmapIconPageIndicator(Context context) {
        this(context, null);
    }

    @Override
    public final void setViewPager(ViewPager view) {
        // The adapter is stored before super, so it is already set if the superclass rebuilds the
        // tabs while attaching.
        adapter = (IconPageAdapter) view.getAdapter();
        super.setViewPager(view);
    }

    @Override
    public final void notifyDataSetChanged() {
        LinearLayout tabLayout = (LinearLayout) getChildAt(0);
        tabLayout.removeAllViews();

        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            ImageView tabView = new ImageView(getContext(), null, 2130771983);
            tabView.setPadding(paddingX, paddingY, paddingX, paddingY);
            tabView.setLayoutParams(new FrameLayout.LayoutParams(-2, -2, Gravity.LEFT));
            adapter.loadIcon(getContext(), i, tabView);
            tabView.setOnClickListener(clickListener);
            tabView.setTag(Integer.valueOf(i));
            tabLayout.addView(tabView);

            if (i == currentPage) {
                tabView.setAlpha(255);
            } else {
                tabView.setAlpha(128);
            }
        }

        if (currentPage >= count) {
            // Keeps the selection inside the new tab range: with 3 tabs and currentPage 5 it
            // becomes 2, and with no tabs it becomes 0.
            currentPage = Math.max(count - 1, 0);
        }
        setCurrentItem(currentPage);

        requestLayout();
    }

    @Override
    public final void setCurrentItem(int position) {
        super.setCurrentItem(position);

        if (currentPage != position) {
            LinearLayout tabLayout = (LinearLayout) getChildAt(0);

            // Only these two tabs change: moving from 1 to 3 dims tab 1 to 128 and raises tab 3 to
            // 255.
            ImageView oldTab = (ImageView) tabLayout.getChildAt(currentPage);
            ImageView newTab = (ImageView) tabLayout.getChildAt(position);
            oldTab.setAlpha(128);
            newTab.setAlpha(255);
        }
        currentPage = position;
    }
}
