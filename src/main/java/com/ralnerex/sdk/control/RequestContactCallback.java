/*
 * Reports the outcome of a contact request with the contact id. isSuggestion picks the event pair:
 * SUGGESTION_LOOKUP_OK/FAILED for suggestions, CONTACT_LOOKUP_OK/FAILED otherwise.
 */
package com.ralnerex.sdk.control;

import com.ralnerex.sdk.ActionResult;
import com.ralnerex.sdk.ProtocolException2;
import com.ralnerex.sdk.ProtocolExceptions;
import com.ralnerex.sdk.ResultCallback;
import com.ralnerex.sdk.events.ContactEvent;
import com.ralnerex.util.Log2;

/**
 * Callback for contact request attempts.
 */
final class RequestContactCallback implements ResultCallback {

    final ContactControl control;
    final boolean isSuggestion;
    final String contactId;

    RequestContactCallback(ContactControl parent, boolean isSuggestion, String contactId) {
        this.control = parent;
        this.isSuggestion = isSuggestion;
        this.contactId = contactId;
    }

    @Override
    public void onResult(ActionResult result) {
        Log2.debug("ContactControl", "requestContact result: " + result);
        ContactEvent.Type okEvent;
        ContactEvent.Type failedEvent;
        if (isSuggestion) {
            okEvent = ContactEvent.Type.SUGGESTION_LOOKUP_OK;
            failedEvent = ContactEvent.Type.SUGGESTION_LOOKUP_FAILED;
        } else {
            okEvent = ContactEvent.Type.CONTACT_LOOKUP_OK;
            failedEvent = ContactEvent.Type.CONTACT_LOOKUP_FAILED;
        }
        if (result.isOk()) {
            control.dispatchEvent(new ContactEvent(okEvent, contactId));
        } else {
            // The error is rebuilt from the raw results. It goes to the client listener only when
            // both the error and the listener exist; in every other failure case the failed event
            // is dispatched instead, so exactly one of the two happens.
            ProtocolException2 pe = ProtocolExceptions.fromResults(result.getResults());
            if (pe != null && control.getClient().getListener() != null) {
                control.getClient().getListener().accept(pe);
            } else {
                control.dispatchEvent(new ContactEvent(failedEvent, contactId));
            }
        }
    }
}
