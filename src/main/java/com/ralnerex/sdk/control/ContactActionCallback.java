/*
 * Handles the server result of one contact action, such as block, delete, accept or undelete, by
 * logging it and turning it into a contact event for the given id.
 */
package com.ralnerex.sdk.control;

import com.ralnerex.sdk.ActionResult;
import com.ralnerex.sdk.ProtocolException2;
import com.ralnerex.sdk.ResultCallback;
import com.ralnerex.sdk.events.ContactEvent;
import com.ralnerex.util.Log2;

final class ContactActionCallback implements ResultCallback {
    final ContactControl contactControl;

    final String action;
    final String contactId;
    /**
     * Index 0 is dispatched on failure and index 1 on success, matching the event type pairs in
     * ContactControl.
     */
    final ContactEvent.Type[] eventTypes;

    ContactActionCallback(final ContactControl cc, final String action, final String contactId, final ContactEvent.Type[] eventTypes) {
        super();
        contactControl = cc;
        this.action = action;
        this.contactId = contactId;
        this.eventTypes = eventTypes;
    }

    @Override
    public final void onResult(final ActionResult args) {
        Log2.debug("ContactControl", "Result for " + action + " :: contactId == " + contactId + ":" + args);

        if (!args.isOk()) {
            final ProtocolException2 error = args.getError();
            // The error reaches the client's listener only when both exist; the failure event is
            // dispatched either way.
            if (error != null && contactControl.getClient().getListener() != null) {
                contactControl.getClient().getListener().accept(error);
            }
            contactControl.dispatchEvent(new ContactEvent(eventTypes[0], contactId));
        } else {
            contactControl.dispatchEvent(new ContactEvent(eventTypes[1], contactId));
        }
    }
}
