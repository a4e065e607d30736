/*
 * Listens for contact events and records one on the chat list adapter's updateThrottle when the
 * event's data is a Contact, or a contact id string, that is in the adapter's pendingIds, or when
 * the data is null.
 */
package com.ralnerex.android.xms.adapters;

import com.ralnerex.sdk.control.ContactEventListener;
import com.ralnerex.sdk.events.ContactEvent;
import com.ralnerex.sdk.events.Event;
import com.ralnerex.sdk.model.Contact;
import com.ralnerex.util.Log2;

final class ChatListContactListener implements ContactEventListener {
    final ChatListAdapter adapter;

    ChatListContactListener(ChatListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void onEvent(ContactEvent contactEvent) {
        boolean matched;
        matched = false;

        if (contactEvent.getData() instanceof Contact) {
            String contactId;

            contactId = ((Contact) contactEvent.getData()).getContactId();
            matched = this.adapter.pendingIds.contains(contactId);
        } else if (contactEvent.getData() instanceof String) {
            String contactId;

            contactId = (String) contactEvent.getData();
            matched = this.adapter.pendingIds.contains(contactId);
        } else if (contactEvent.getData() == null) {
            matched = true;
        }

        if (matched) {
            Log2.debug(ChatListAdapter.TAG, "" + contactEvent);
            this.adapter.updateThrottle.recordEvent();
        }
    }
}
