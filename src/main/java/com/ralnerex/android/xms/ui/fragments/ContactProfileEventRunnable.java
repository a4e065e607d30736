/*
 * Refreshes the contact profile screen after a contact event of the given type.
 */
package com.ralnerex.android.xms.ui.fragments;

import com.ralnerex.sdk.events.ContactEvent;

final class ContactProfileEventRunnable implements Runnable {
    final ContactProfileFragment fragment;
    final ContactEvent.Type type;

    ContactProfileEventRunnable(ContactProfileFragment fragment, ContactEvent.Type type) {
        this.fragment = fragment;
        this.type = type;
    }

    @Override
    public final void run() {
        // A rejected contact closes the activity without reloading.
        if (type == ContactEvent.Type.CONTACT_REJECT_OK) {
            fragment.getActivity().finish();
        } else if (!fragment.getActivity().isFinishing()) {
            fragment.loadContact();
            fragment.updateUi();

            // Only these seven types also rebuild the options menu.
            if (type == ContactEvent.Type.CONTACT_UPDATE || type == ContactEvent.Type.CONTACT_FAVORITED
                    || type == ContactEvent.Type.CONTACT_UNFAVORITED || type == ContactEvent.Type.CONTACT_BLOCK_OK
                    || type == ContactEvent.Type.CONTACT_UNBLOCK_OK || type == ContactEvent.Type.CONTACT_UNDELETE_OK
                    || type == ContactEvent.Type.CONTACT_DELETE_OK) {
                fragment.getActivity().supportInvalidateOptionsMenu();

            }
        }
    }
}
