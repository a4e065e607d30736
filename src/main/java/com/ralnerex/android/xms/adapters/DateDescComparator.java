/*
 * Orders chat messages newest first by timestamp: it returns 1 when the first message is older, -1
 * when it is newer and 0 when they are equal. Example: timestamps 100 and 200 give 1, so 200 sorts
 * first.
 */
package com.ralnerex.android.xms.adapters;

import com.ralnerex.sdk.model.ChatMessage;

import java.util.Comparator;

final class DateDescComparator implements Comparator
{
    final ContactHistoryGrouper owner;

    DateDescComparator(ContactHistoryGrouper contacthistorygrouper)
    {
        owner = contacthistorygrouper;
    }

    @Override
    public final int compare(Object obj, Object obj1)
    {
        ChatMessage chatmessage = (ChatMessage) obj;
        ChatMessage chatmessage1 = (ChatMessage) obj1;
        return chatmessage.getTimestamp() < chatmessage1.getTimestamp() ? 1
                        : chatmessage.getTimestamp() <= chatmessage1.getTimestamp() ? 0 : -1;
    }
}
