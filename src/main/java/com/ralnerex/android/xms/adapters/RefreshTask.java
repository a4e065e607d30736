/*
 * Runnable that the invitation adapter's onRefresh posts to the UI thread: it schedules a
 * background rebuild of the list, then refreshes the activity.
 */
package com.ralnerex.android.xms.adapters;

final class RefreshTask implements Runnable
{
    final InvitationListAdapter adapter;

    RefreshTask(InvitationListAdapter adapter)
    {
        this.adapter = adapter;
    }

    @Override
    public final void run()
    {
        try {
            adapter.reload();
            adapter.activity.refresh();
        } catch (IllegalStateException ex) {
        }
    }
}
