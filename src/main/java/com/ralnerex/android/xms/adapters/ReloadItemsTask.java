package com.ralnerex.android.xms.adapters;

import java.util.List;

/**
 * Builds the list off the UI thread and hands it to ApplyItemsTask, so the adapter's list is
 * touched only on the UI thread.
 */
final class ReloadItemsTask implements Runnable
{
    final InvitationListAdapter adapter;

    ReloadItemsTask(InvitationListAdapter adapter)
    {
        this.adapter = adapter;
    }

    @Override
    public final void run()
    {
        // in the meantime compile a temporary list in this thread
        final List<Object> newItems = adapter.buildItemList(true);

        // now apply the new data on the UI thread and force refresh
        Runnable applyNewItems = new ApplyItemsTask(this, newItems);
        adapter.activity.runOnUiThread(applyNewItems);
    }
}
