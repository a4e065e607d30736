/*
 * Holds two int tables, one indexed by the ordinal of SuggestedGrouper.ContactType and one by the
 * ordinal of ContactListFilterType, which give a switch over those enums its case number: listed
 * constants get 1, 2, 3 or 4 and any other constant stays 0.
 */
package com.ralnerex.android.xms.adapters;

import com.ralnerex.sdk.model.SuggestedGrouper;

// Lookup tables that map enum ordinals to switch case indices.
final class ContactTypeSwitchMap {
    static final int[] $SwitchMap$com$ralnerex$sdk$model$SuggestedGrouper$ContactType = new int[SuggestedGrouper.ContactType.values().length];
    static final int[] $SwitchMap$com$ralnerex$android$xms$adapters$ContactListFilterType;

    static {
        // Each assignment has its own try block, so a constant missing from the enum at run time
        // throws NoSuchFieldError for that entry alone and the remaining entries are still filled.
        try {
            $SwitchMap$com$ralnerex$sdk$model$SuggestedGrouper$ContactType[SuggestedGrouper.ContactType.SUGGESTION.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$ralnerex$sdk$model$SuggestedGrouper$ContactType[SuggestedGrouper.ContactType.SECOND_DEGREE_SUGGESTION.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        // Sized from values().length during class initialization, so the ordinal of every constant
        // is a valid index; for example NEARBY's slot holds 2.
        $SwitchMap$com$ralnerex$android$xms$adapters$ContactListFilterType = new int[ContactListFilterType.values().length];
        try {
            $SwitchMap$com$ralnerex$android$xms$adapters$ContactListFilterType[ContactListFilterType.ALL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$ralnerex$android$xms$adapters$ContactListFilterType[ContactListFilterType.NEARBY.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$ralnerex$android$xms$adapters$ContactListFilterType[ContactListFilterType.XMS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$ralnerex$android$xms$adapters$ContactListFilterType[ContactListFilterType.SUGGESTIONS.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
    }
}
