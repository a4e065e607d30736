package com.ralnerex.android.xms.adapters;

import com.ralnerex.android.sync.Clock;
import com.ralnerex.android.xms.XMSMediaManager;
import com.ralnerex.sdk.events2.Filter2;
import com.ralnerex.sdk.model.MediaChatMessage;
import com.ralnerex.sdk.model.Timestamped;

/**
* Special purpose filter, accepts items within a certain age or which are already stored.
*/
final class RecentContactFilter implements Filter2
{
    /**
     * Example: 90 days is 90 × 24 × 60 × 60 × 1000 = 7,776,000,000 ms.
     */
    private final long maxAgeMillis;
    private final XMSMediaManager settings;

    @Override
    public final boolean accepts(Object item)
    {
        Timestamped data = (Timestamped) item;
        if (data instanceof MediaChatMessage) {
            MediaChatMessage msg = (MediaChatMessage) data;
            // filter out failed items
            if (!msg.isFailed()) {
                // accept items within certain age
                // or whose media is already stored
                long age = Clock.currentTime() - msg.getTimestamp();
                // Messages older than the limit are accepted only when their media is already
                // stored.
                if (age <= maxAgeMillis || settings.hasMedia(msg.getId(), msg.getMediaType())) {
                    return true;
                }
            }
        }
        return false;
    }

    RecentContactFilter(XMSMediaManager settings)
    {
        // 90 days
        maxAgeMillis = 7776000000L;
        this.settings = settings;
    }

}
