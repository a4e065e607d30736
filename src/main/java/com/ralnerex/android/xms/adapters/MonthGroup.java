/*
 * Holds the media messages of one calendar month in a mutable list that callers fill through
 * getItems. Year and month are kept exactly as passed, with no range check.
 */
package com.ralnerex.android.xms.adapters;

import com.ralnerex.sdk.model.MediaChatMessage;

import java.util.ArrayList;
import java.util.List;

public final class MonthGroup {
    private final int year;
    private final int month;
    private final List<MediaChatMessage> items;

    public MonthGroup(int year, int month) {
        this.year = year;
        this.month = month;
        items = new ArrayList<MediaChatMessage>();
    }

    public final List<MediaChatMessage> getItems() {
        return items;
    }

    public final int getYear() {
        return year;
    }

    public final int getMonth() {
        return month;
    }
}
