/*
 * Feeds the pager one PreziPageFragment per layout ID, in array order. The page count is the array
 * length and positions index straight into the array; for example, position 1 of {a, b} yields a
 * fragment that inflates b.
 */
package com.ralnerex.android.commons.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.ralnerex.android.commons.ui.fragments.PreziPageFragment;

final class PreziPagerAdapter extends FragmentPagerAdapter {
    private final int[] layoutIds;

    public PreziPagerAdapter(int[] layoutIds, FragmentManager fm) {
        super(fm);
        this.layoutIds = layoutIds;
    }

    @Override
    public final Fragment getItem(int position) {
        return PreziPageFragment.newInstance(layoutIds[position]);
    }

    @Override
    public final int getCount() {
        return layoutIds.length;
    }
}
