/*
 * Orders invitees by display name, ignoring case; a null display name on the first invitee throws
 * NullPointerException.
 */
package com.ralnerex.sdk.control;

import java.util.Comparator;

final class InvitationComparator implements Comparator<InvitationControl.ContactInvitee> {

    final InvitationControl control;

    InvitationComparator(InvitationControl parent) {
        this.control = parent;
    }

    @Override
    public int compare(InvitationControl.ContactInvitee c1, InvitationControl.ContactInvitee c2) {
        return c1.getString(InviteeField.DISPLAY_NAME)
                .compareToIgnoreCase(c2.getString(InviteeField.DISPLAY_NAME));
    }
}
