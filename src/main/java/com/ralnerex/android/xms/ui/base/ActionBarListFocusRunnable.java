/*
 * Posted after each content change, it reports the activity's current ListView as focusable by
 * passing the list to its own focusableViewAvailable.
 */
package com.ralnerex.android.xms.ui.base;

final class ActionBarListFocusRunnable implements Runnable {

    final ActionBarListActivity activity;

    ActionBarListFocusRunnable(final ActionBarListActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        this.activity.listView.focusableViewAvailable(this.activity.listView);
    }

}
