/*
 * Background thread that removes a contact's stored conversation and then its chat media, using
 * the handler's context and contact manager.
 */
package com.ralnerex.android.xms.helpers;

import android.database.sqlite.SQLiteDiskIOException;

import com.ralnerex.android.commons.AndroidUtils;
import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.sdk.Client;
import com.ralnerex.sdk.model.Contact;
import com.ralnerex.util.Log2;

// long running process do not run on MAIN
final class ContactDeleteThread extends Thread {

    final ContactEventHandler contactHandler;
    final String contactId;

    ContactDeleteThread(ContactEventHandler contactHandler, String contactId) {
        this.contactHandler = contactHandler;
        this.contactId = contactId;
    }

    /**
     * A disk I/O error on the conversation delete is logged and shown as a toast, but the media
     * step still runs. The contact is loaded after the delete; if the manager returns null, no
     * media is cleared.
     */
    @Override
    public final void run() {
        Client client = XmsControl.getInstance().getClient();

        try {
            // first delete the chat history in db
            client.getCredentialControl().deleteConversation(contactId);
        } catch (SQLiteDiskIOException e) {
            Log2.error("ContactHelper", "Error deleting chat for contact id: " + contactId, e);
            AndroidUtils.showToast(contactHandler.context, R.string.xms_disk_full);
        }

        Contact contact = contactHandler.contactManager.loadContact(contactId);

        if (contact != null) {
            XmsControl.getInstance().getLifecycle().clearMediaForChat(contact);
        }
    }
}
