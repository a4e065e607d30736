/*
 * Orders contacts for a conversation list: suggested contacts come before all others, then names
 * are compared through the ContactControl's display names, and contact ids break any remaining
 * tie.
 */
package com.ralnerex.sdk.model;

import com.ralnerex.sdk.control.ContactControl;

import java.util.Comparator;

public final class ConversationComparator implements Comparator {

    private final ContactControl displayNames;

    public ConversationComparator(ContactControl displayNames) {
        this.displayNames = displayNames;
    }

    public final int compare(Object o1, Object o2) {
        ContactBase p1 = (ContactBase) o1;
        ContactBase p2 = (ContactBase) o2;
        int result = 0;

        // suggestions first, higher rank first
        if (p1 instanceof SuggestedContact) {
            if (p2 instanceof SuggestedContact) {
                // Subtracting p1's rank from p2's puts the higher rank first; e.g. ranks 5 and 3
                // give 3 - 5 = -2, so the rank-5 contact sorts ahead.
                result = ((SuggestedContact)p2).getRank()-((SuggestedContact)p1).getRank();
            } else {
                result = -1;
            }
        } else if (p2 instanceof SuggestedContact) {
             result = 1;
        }

        // followed by alphabetical
        if (result == 0) {
            // Case-insensitive, so "anna" and "Anna" tie here and fall through to the contact id
            // comparison.
            result = displayNames.resolveDisplayName(p1).compareToIgnoreCase(displayNames.resolveDisplayName(p2));
            if (result == 0) {
                // unlikely, so only compare userIds if completely equal on display name
                result = p1.getContactId().compareTo(p2.getContactId());
            }
        }
        return result;
    }

}
