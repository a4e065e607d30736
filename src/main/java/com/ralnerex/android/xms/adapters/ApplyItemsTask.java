/*
 * UI-thread step of an invitation list reload: swaps the adapter's items for the freshly built
 * list, tells the activity it is shown, then notifies the list to redraw.
 */
package com.ralnerex.android.xms.adapters;

import java.util.List;

final class ApplyItemsTask implements Runnable
{
    final ReloadItemsTask task;
    final List newItems;

    ApplyItemsTask(ReloadItemsTask task, List items)
    {
        this.task = task;
        this.newItems = items;
    }

    @Override
    public final void run()
    {
        task.adapter.items.clear();
        task.adapter.items.addAll(newItems);
        task.adapter.activity.onShown();
        task.adapter.notifyDataSetChanged();
    }
}
