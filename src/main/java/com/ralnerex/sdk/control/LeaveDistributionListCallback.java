/*
 * Reports failures of a leave-distribution-list request; an OK result is only logged.
 */
package com.ralnerex.sdk.control;

import com.ralnerex.sdk.ActionResult;
import com.ralnerex.sdk.ProtocolException2;
import com.ralnerex.sdk.ProtocolExceptions;
import com.ralnerex.sdk.ResultCallback;
import com.ralnerex.sdk.events.ContactEvent;
import com.ralnerex.util.Log2;

/**
 * Callback for leave distribution list requests.
 */
final class LeaveDistributionListCallback implements ResultCallback {

    final ContactControl control;
    final String listName;

    LeaveDistributionListCallback(ContactControl parent, String listName) {
        this.control = parent;
        this.listName = listName;
    }

    @Override
    public void onResult(ActionResult result) {
        Log2.debug("ContactControl", "leave distrubution list result: " + result);
        if (!result.isOk()) {
            ProtocolException2 pe = ProtocolExceptions.fromResults(result.getResults());
            // When an error can be built from the results and the client has a listener, only the
            // listener receives it. Otherwise LEAVE_DISTRIBUTION_LIST_FAILED is dispatched with
            // the list name.
            if (pe != null && control.getClient().getListener() != null) {
                control.getClient().getListener().accept(pe);
            } else {
                control.dispatchEvent(new ContactEvent(ContactEvent.Type.LEAVE_DISTRIBUTION_LIST_FAILED, listName));
            }
        }
    }
}
