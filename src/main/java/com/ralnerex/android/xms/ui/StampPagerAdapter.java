/*
 * Backs a ViewPager with SelectStampActivity's fragment list and keeps the pager and the action
 * bar tabs in step. Swiping selects the matching tab, and picking a tab moves the pager. Positions
 * are shared, so tab i must match fragments.get(i).
 */
package com.ralnerex.android.xms.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;

final class StampPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener, ActionBar.TabListener {
    private final SelectStampActivity activity;

    public StampPagerAdapter(SelectStampActivity activity) {
        super(activity.getSupportFragmentManager());
        this.activity = activity;
    }

    @Override
    public final Fragment getItem(int i) {
        // No copy is kept; items and count come straight from activity.fragments, so the pager
        // sees changes to the list only after the adapter is notified.
        return activity.fragments.get(i);
    }

    @Override
    public final int getCount() {
        return activity.fragments.size();
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public final void onPageSelected(int position) {
        activity.getSupportActionBar().setSelectedNavigationItem(position);
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    @Override
    public final void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // The tab's position is used directly as the page index.
        activity.pager.setCurrentItem(tab.getPosition());
    }

    @Override
    public final void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public final void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }
}
