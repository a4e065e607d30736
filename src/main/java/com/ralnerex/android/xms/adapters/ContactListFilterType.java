package com.ralnerex.android.xms.adapters;

/**
 * The list of different filters done on contacts for the contact list.
 */
public enum ContactListFilterType {
    /**
     * Each ContactListFilterState carries exactly one of these as filterType.
     */
    XMS, NEARBY, ALL, SUGGESTIONS
}
