/*
 * Updates the favorite flag of the fragment's selected contact through the contact manager and
 * logs the change with the source "Contact Screen".
 */
package com.ralnerex.android.xms.ui.fragments;

import com.ralnerex.android.xms.helpers.ChatHelper;

final class ContactListSyncRunnable implements Runnable {
    final ContactListFragment fragment;

    ContactListSyncRunnable(ContactListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        // True exactly when the contact is not deleted; the same value is both stored and logged.
        final boolean markAsFavorite = !fragment.selectedContact.isDeleted();
        fragment.getContactManager().markAsFavorite2(fragment.selectedContact, markAsFavorite);
        ChatHelper.logFavoriteChange(fragment.selectedContact, "Contact Screen", markAsFavorite);
    }
}
