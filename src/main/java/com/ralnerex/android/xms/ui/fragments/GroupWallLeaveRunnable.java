/*
 * Runs on the UI thread after a membership event for the current group. It closes the hosting
 * activity if the group contact is archived, and otherwise refreshes the wall.
 */
package com.ralnerex.android.xms.ui.fragments;

import com.ralnerex.sdk.model.Contact;

final class GroupWallLeaveRunnable implements Runnable {
    final GroupWallChatEventListener parent;

    GroupWallLeaveRunnable(final GroupWallChatEventListener chatEventListener) {
        parent = chatEventListener;
    }

    @Override
    public final void run() {
        final Contact contact = parent.fragment.client.getNetworkController().getContact(parent.fragment.groupId);
        // A missing contact counts as not archived, so the view is refreshed.
        if (contact != null && contact.isArchived()) {
            parent.fragment.getActivity().finish();
        } else {
            parent.fragment.refreshView();
        }
    }
}
