/*
 * Handles the reply to a contact lookup. A found user of type DISTRIBUTION_LIST leads to a group
 * request, or to CONTACT_LOOKUP_EXISTS if a live contact already exists. Any other user is
 * fetched, and when addUser is set the fetch goes through the prompting path that adds it, with
 * notifyUser passed on. An OK result without e_user reports CONTACT_LOOKUP_FAILED_NO_USER with the
 * lookup key.
 */
package com.ralnerex.sdk.control;

import com.ralnerex.sdk.ActionResult;
import com.ralnerex.sdk.ProtocolException2;
import com.ralnerex.sdk.ResultCallback;
import com.ralnerex.sdk.events.ContactEvent;
import com.ralnerex.sdk.model.Contact;
import com.ralnerex.util.Log2;

/**
 * Callback for contact lookup requests, optionally adding the resolved contact.
 */
final class LookupAndAddCallback implements ResultCallback {

    final ContactControl control;
    final boolean addUser;
    final boolean notifyUser;
    final String lookupKey;

    LookupAndAddCallback(ContactControl parent, boolean addUser, boolean notifyUser, String lookupKey) {
        this.control = parent;
        this.addUser = addUser;
        this.notifyUser = notifyUser;
        this.lookupKey = lookupKey;
    }

    @Override
    public void onResult(ActionResult result) {
        Log2.debug("ContactControl", "lookupAndAddUser result: " + result);
        if (result.isOk()) {
            String userId = result.getValue("e_user");
            if (userId != null) {
                // check for distribution list
                String userType = result.getValue("e_type");
                if ("DISTRIBUTION_LIST".equals(userType)) {
                    Contact existingContact = control.getContact(userId);
                    // An archived contact counts as absent, so looking up a list the user archived
                    // sends a new group request.
                    if (existingContact == null || existingContact.isArchived()) {
                        control.sendGroupRequest(userId);
                    } else {
                        control.dispatchEvent(
                                new ContactEvent(ContactEvent.Type.CONTACT_LOOKUP_EXISTS, existingContact));
                    }

                } else {
                    if (addUser) {
                        // fetch and add to contact list
                        control.fetchContactWithPrompt(userId, true, notifyUser);
                    } else {
                        // just fetch
                        control.fetchContact(userId);
                    }
                }
            } else {
                control.dispatchEvent(new ContactEvent(ContactEvent.Type.CONTACT_LOOKUP_FAILED_NO_USER, lookupKey));
            }
        } else {
            ProtocolException2 pe = result.getError();
            // The error goes to the client listener only when both exist. A missing error or a
            // missing listener yields CONTACT_LOOKUP_FAILED with the lookup key, so each failure
            // produces exactly one of the two.
            if (pe != null && control.getClient().getListener() != null) {
                control.getClient().getListener().accept(pe);
            } else {
                control.dispatchEvent(new ContactEvent(ContactEvent.Type.CONTACT_LOOKUP_FAILED, lookupKey));
            }
        }
    }
}
