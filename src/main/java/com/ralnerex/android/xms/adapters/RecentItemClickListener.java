/*
 * Click handler for a recent-items thumbnail. Media messages open through ChatHelper with the
 * media manager, location messages start the location map activity, and any other message type
 * does nothing. It holds the adapter only to reach that adapter's hosting activity, which both
 * helpers receive.
 */
package com.ralnerex.android.xms.adapters;

import android.view.View;

import com.ralnerex.android.xms.XMSMediaManager;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.android.xms.helpers.ActivityHelper;
import com.ralnerex.android.xms.helpers.ChatHelper;
import com.ralnerex.sdk.model.ChatMessage;
import com.ralnerex.sdk.model.LocationChatMessage;
import com.ralnerex.sdk.model.MediaChatMessage;

final class RecentItemClickListener implements View.OnClickListener
{
    final RecentContactsAdapter adapter;
    final ChatMessage item;
    final XmsControl app;
    final XMSMediaManager mediaManager;

    RecentItemClickListener(RecentContactsAdapter adapter, ChatMessage item, XmsControl app,
                    XMSMediaManager mediaManager)
    {
        this.adapter = adapter;
        this.item = item;
        this.app = app;
        this.mediaManager = mediaManager;
    }

    @Override
    public final void onClick(View v)
    {
        if (item instanceof MediaChatMessage) {
            app.getSessionHelper();
            ChatHelper.openMedia(adapter.activity, (MediaChatMessage) item, mediaManager);
        }
        else if (item instanceof LocationChatMessage) {
            ActivityHelper.startLocationMapActivity(adapter.activity, (LocationChatMessage) item);
        }
    }
}
