/*
 * On a successful contact retrieval, marks contacts as loaded, wakes threads waiting in
 * buildContactIndex, and saves the retrieval time and mapper hash that isContactsUpdateNeeded
 * later compares against. A failed result changes nothing, so contactsLoaded stays false after
 * clearContacts.
 */
package com.ralnerex.sdk.control;

import com.ralnerex.sdk.ActionResult;
import com.ralnerex.sdk.ClientSession;
import com.ralnerex.sdk.ResultCallback;
import com.ralnerex.sdk.events2.ContactMapper;

/**
 * Result callback for retrieving contacts action.
 */
final class RetrieveContactsCallback implements ResultCallback {
    final ContactControl contactControl;
    final String requestId;

    RetrieveContactsCallback(final ContactControl cc, final String id) {
        super();
        contactControl = cc;
        requestId = id;
    }

    @Override
    public final void onResult(final ActionResult args) {
        if (args.isOk()) {
            contactControl.addPendingRequest(this.requestId);

            // notifyAll under the lock the waiters hold lets buildContactIndex's wait loop recheck
            // the flag.
            synchronized (contactControl.contactsLoadedLock) {
                contactControl.contactsLoaded = true;
                contactControl.contactsLoadedLock.notifyAll();
            }

            ClientSession.putLong("com.ralnerex.sdk.control.ContactControl.PROPERTY_LAST_RETRIEVE_CONTACTS_TIMESTAMP", System.currentTimeMillis());
            ClientSession.commitEdits();

            ClientSession.putInt("com.ralnerex.sdk.control.ContactControl.PROPERTY_PERSISTED_CONTACTS_PROPERTIES_HASH", ContactMapper.computeHash());
            ClientSession.commitEdits();
        }
    }
}
