/*
 * Turns the reply to a rejection into CONTACT_REJECT_OK or CONTACT_REJECT_FAILED for the contact
 * id. A plain OK counts as success, and so does the restricted-status error when e_targetstatus is
 * present and equal to e_initialstatus.
 */
package com.ralnerex.sdk.control;

import com.ralnerex.sdk.ActionResult;
import com.ralnerex.sdk.ProtocolException;
import com.ralnerex.sdk.ProtocolException2;
import com.ralnerex.sdk.ResultCallback;
import com.ralnerex.sdk.events.ContactEvent;
import com.ralnerex.util.Log2;

/**
 * Callback for contact rejection requests.
 */
final class RejectContactCallback implements ResultCallback {

    final ContactControl control;
    final String contactId;

    RejectContactCallback(ContactControl parent, String contactId) {
        this.control = parent;
        this.contactId = contactId;
    }

    @Override
    public void onResult(ActionResult result) {
        Log2.debug("ContactControl", "Result for rejectContact() :: contactId == " + contactId + ":" + result);
        if (!result.isOk()) {
            ProtocolException2 pe = result.getError();
            // error 314 with an unchanged status still counts as a successful rejection
            if (pe != null && pe.getErrorId() == ProtocolException.CONTACT_STATUS_UPDATE_RESTRICTED
                  && result.getValue("e_targetstatus") != null
                  && result.getValue("e_targetstatus").equals(result.getValue("e_initialstatus"))) {
                control.dispatchEvent(new ContactEvent(ContactEvent.Type.CONTACT_REJECT_OK, contactId));
            } else {
                // Unlike the join and leave callbacks, the error is forwarded to the listener and
                // the failed event is still dispatched, so event listeners see every failure.
                if (pe != null && control.getClient().getListener() != null) {
                    control.getClient().getListener().accept(pe);
                }
                control.dispatchEvent(new ContactEvent(ContactEvent.Type.CONTACT_REJECT_FAILED, contactId));
            }
        } else {
            control.dispatchEvent(new ContactEvent(ContactEvent.Type.CONTACT_REJECT_OK, contactId));
        }

    }
}
