/*
 * Listens for contact events on the fragment's own group. When one of six update kinds arrives
 * with a Contact payload whose id matches that group, it reloads the group contact from the
 * network controller and posts a view and options-menu refresh to the UI thread.
 */
package com.ralnerex.android.xms.ui.fragments;

import com.ralnerex.sdk.control.ContactEventListener;
import com.ralnerex.sdk.events.ContactEvent;
import com.ralnerex.sdk.events.Event;
import com.ralnerex.sdk.model.Contact;

final class GroupWallContactListener implements ContactEventListener {
    final GroupWallFragment fragment;

    GroupWallContactListener(final GroupWallFragment f) {
        fragment = f;
    }

    @Override
    public final void onEvent(final ContactEvent event) {
        // Any other event type, or a payload that is not a Contact, is ignored.
        if ((event.getType() == ContactEvent.Type.CONTACT_UPDATE ||
                event.getType() == ContactEvent.Type.CONTACT_ADD ||
                event.getType() == ContactEvent.Type.CONTACT_MUTED ||
                event.getType() == ContactEvent.Type.CONTACT_UNMUTED ||
                event.getType() == ContactEvent.Type.CONTACT_FAVORITED ||
                event.getType() == ContactEvent.Type.CONTACT_UNFAVORITED) &&
                event.getData() instanceof Contact) {
            final Contact newInfo = (Contact) event.getData();
            // The id of the changed contact is compared with the fragment's groupId, so changes to
            // other contacts are dropped.
            if (newInfo.getContactId().equals(fragment.groupId)) {
                // The group is read again from the controller rather than taken from the event's
                // payload.
                fragment.groupChat = fragment.client.getNetworkController().getContact(fragment.groupId);
                // The refresh touches views and the menu, so it is posted to the UI thread instead
                // of running here.
                fragment.runOnUiThread(new RefreshOptionsMenuRunnable(this));
            }
        }
    }
}
