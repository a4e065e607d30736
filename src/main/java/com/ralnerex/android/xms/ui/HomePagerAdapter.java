/*
 * Supplies the two home pages, the chat list and the contact list, and keeps the view pager and
 * the action bar tabs in step. Selecting a tab moves the pager, and a(int) selects the matching
 * action bar item and rebuilds the options menu. Selecting the contacts tab saves a clicked flag
 * in preferences and updates its indicator; leaving that tab clears the contact list's text
 * filter.
 */
package com.ralnerex.android.xms.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.android.xms.helpers.UnreadBadgeHelper;
import com.ralnerex.android.xms.ui.fragments.ChatListFragment;
import com.ralnerex.android.xms.ui.fragments.ContactListFragment;

final class HomePagerAdapter extends FragmentPagerAdapter implements android.support.v4.view.bm, ActionBar.TabListener {

    @Override
    public final void b(int i) {
    }

    @Override
    public final void a(int i, float f1, int j) {
    }

    @Override
    public final void a(int i) {
        activity.getSupportActionBar().setSelectedNavigationItem(i);
        activity.supportInvalidateOptionsMenu();
    }

    @Override
    public final Fragment getItem(int i) {
        Fragment fragment;
        // Position 0 builds a ChatListFragment; any other position builds a ContactListFragment.
        switch(i) {
            case 0:
                fragment = new ChatListFragment();
                break;
            default:
                fragment = new ContactListFragment();
                break;
        }
        return fragment;
    }

    @Override
    public final int getCount() {
        // With the action bar hidden, the pager reports no pages at all.
        return !activity.actionBarHidden ? 2 : 0;
    }

    @Override
    public final void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmenttransaction) {
        int j = tab.getPosition();
        activity.viewPager.setCurrentItem(j);
        // Position 1 is the contacts page, matching getItem.
        if (j == 1) {
            UnreadBadgeHelper badgeHelper = activity.badgeHelper;
            XmsControl.getInstance().getPreferences().edit().putBoolean("CONTACTS_TAB_WAS_CLICKED", true).commit();
            activity.updateContactsTabIndicator();
        }
    }

    @Override
    public final void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmenttransaction) {
        int i = tab.getPosition();
        // Only leaving the contacts tab clears the filter, and only when that fragment currently
        // exists.
        if (i == activity.contactsTab.getPosition()) {
            ContactListFragment contactListFragment = activity.getContactListFragment();
            if(contactListFragment != null)
                contactListFragment.getListView().clearTextFilter();
        }
    }

    @Override
    public final void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmenttransaction) {}

    HomePagerAdapter(HomeActivity homeactivity) {
        super(homeactivity.getSupportFragmentManager());
        activity = homeactivity;

    }

    final HomeActivity activity;
}
