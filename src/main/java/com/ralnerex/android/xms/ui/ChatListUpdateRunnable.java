/*
 * Refreshes the chat list's empty view on the UI thread, showing a view again only when the list
 * position is 0 and the chat is blocked.
 */
package com.ralnerex.android.xms.ui;

import android.view.View;
import android.widget.ListView;

final class ChatListUpdateRunnable implements Runnable {
    final ChatActivity activity;
    final int position;

    ChatListUpdateRunnable(ChatActivity chatactivity, int i)
    {
        activity = chatactivity;
        position = i;
    }

    @Override
    public final void run()
    {
        ListView listview = activity.getListView();
        activity.removeEmptyView(listview);
        // The empty view is always removed first, so it comes back only for position 0 in a
        // blocked chat.
        if(position == 0 && activity.isBlockedNow())
        {
            View view = activity.findViewById(0x7f0a007f);
            activity.showEmptyView(view);
        }
    }
}
