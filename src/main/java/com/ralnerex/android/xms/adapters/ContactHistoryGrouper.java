package com.ralnerex.android.xms.adapters;

import com.ralnerex.android.xms.XMSMediaManager;
import com.ralnerex.sdk.control.ChatControl;
import com.ralnerex.sdk.events2.Filter2;
import com.ralnerex.sdk.model.ChatMessage;
import com.ralnerex.sdk.model.Contact;
import com.ralnerex.sdk.model.MediaChatMessage;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Utility class mapping the conversation history of a contact into groups.
 */
public class ContactHistoryGrouper
{
    private final ChatControl historyStore;
    private final Contact contact;
    private final XMSMediaManager settings;

    /**
     * Creates an instance.
     *
     * @param contact       the contact for which this conversation should be mapped
     * @param historyStore  data source for message history
     * @param settings      media manager
     */
    public ContactHistoryGrouper(Contact contact, ChatControl historyStore, XMSMediaManager settings)
    {
        this.contact = contact;
        this.historyStore = historyStore;
        this.settings = settings;
    }

    /**
     * Maps the media message history of the contact into month groups, newest first.
     *
     * @return list of month groups
     */
    public final List<MonthGroup> groupByMonth()
    {
        MonthGroup currentGroup = null;
        int currentMonth = -1;
        int currentYear = -1;
        // only media messages that are recent or already stored
        Filter2 mediaFilter = new RecentContactFilter(settings);

        final List<MonthGroup> groups = new ArrayList<MonthGroup>();

        // The filter accepts only MediaChatMessage items, which makes the cast below safe.
        final List<ChatMessage> chatHistory = historyStore.filterMessages(contact, 0, mediaFilter);

        if (chatHistory.size() > 0) {
            // newest first
            Collections.sort(chatHistory, new DateDescComparator(this));
            // One Calendar and one Date are reused for every message instead of being allocated
            // per message.
            final Calendar calendar = Calendar.getInstance();
            final Date date = new Date();

            for (ChatMessage msg : chatHistory) {

                date.setTime(msg.getTimestamp());
                calendar.setTime(date);
                // Calendar.MONTH is zero-based, so January is 0; MonthGroup stores this value
                // unchanged.
                final int messageMonth = calendar.get(Calendar.MONTH);
                final int messageYear = calendar.get(Calendar.YEAR);
                if (messageMonth != currentMonth || messageYear != currentYear) {
                    currentYear = messageYear;
                    currentMonth = messageMonth;
                    currentGroup = new MonthGroup(currentYear, currentMonth);
                    groups.add(currentGroup);
                }

                // Cannot fail: currentMonth starts at -1, which no real month matches, so the
                // first message always creates a group.
                assert currentGroup != null;
                currentGroup.getItems().add((MediaChatMessage) msg);
            }
        }
        return groups;
    }
}
