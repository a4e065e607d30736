/*
 * Reacts to a contacts change by resetting invitation state and clearing the phone number
 * validator's cache, and only then scheduling a refresh of the contact cache.
 */
package com.ralnerex.android.xms;

import com.ralnerex.android.sync.ContactsChangeListener;

final class ShutdownCallback implements ContactsChangeListener {
    final ContactCache owner;
    ShutdownCallback(final ContactCache owner) {
        this.owner = owner;
    }

    @Override
    public final void onContactsChanged() {
        XmsControl.getInstance().getInvitationControl().reset();
        // An IllegalStateException from the validator is swallowed, so the refresh is still
        // scheduled.
        try {
            owner.getPhoneNumberValidator2().clearCache();
        } catch (final IllegalStateException ex) {
            // ignored
        }
        owner.scheduleRefresh();
    }
}
