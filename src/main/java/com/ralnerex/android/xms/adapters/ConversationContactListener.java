/*
 * Records an event on the chat adapter's msgUpdateTimer when a contact event concerns the open
 * conversation: Contact data matches by contact id and String data by equality with
 * conversationId. Data of any other type is ignored.
 */
package com.ralnerex.android.xms.adapters;

import com.ralnerex.sdk.control.ContactEventListener;
import com.ralnerex.sdk.events.ContactEvent;
import com.ralnerex.sdk.events.Event;
import com.ralnerex.sdk.model.Contact;

final class ConversationContactListener implements ContactEventListener {
    final ChatAdapter adapter;

    ConversationContactListener(final ChatAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void onEvent(final ContactEvent contactEvent) {
        boolean matchingContact = false;
        if (contactEvent.getData() instanceof Contact) {
            matchingContact = ((Contact) contactEvent.getData()).getContactId().equals(adapter.conversationId);
        } else if (contactEvent.getData() instanceof String) {
            matchingContact = ((String) contactEvent.getData()).equals(adapter.conversationId);
        } else if (contactEvent.getData() == null) {
            // Null data counts as a match, so events without a specific contact still update the
            // chat.
            matchingContact = true;
        }
        if (matchingContact) {
            adapter.msgUpdateTimer.recordEvent();
        }
    }
}
