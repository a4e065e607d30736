/*
 * Holds the inputs and working state of one contact-list filter pass. The filter type, text and
 * group id are fixed; the index range, loaded flag and arrays are mutable and start empty.
 */
package com.ralnerex.android.xms.adapters;

import java.util.ArrayList;
import java.util.List;

final class ContactListFilterState {
    final ContactListFilterType filterType;
    final String filterText;
    final int groupId;
    final List<ContactGroup> groups;
    int startIndex;
    int endIndex;
    boolean loaded;
    Object[] rawItems;
    Integer[] sortedIds;

    ContactListFilterState(ContactListFilterType type, CharSequence text, int gId) {
        this.filterType = type;
        // Null text stays null; otherwise the text is normalized with ContactFilter.lowerTrim.
        this.filterText = text == null ? null : ContactFilter.lowerTrim(text.toString());
        groupId = gId;
        groups = new ArrayList<ContactGroup>();
        startIndex = 0;
        endIndex = 0;
        loaded = false;
        rawItems = new Object[0];
        sortedIds = new Integer[0];
    }
}
