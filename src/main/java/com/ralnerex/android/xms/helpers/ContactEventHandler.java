/*
 * Central listener for contact events: it shows toasts for lookups, accepts, distribution-list
 * joins and join failures, shows a dialog for pending requests when AddContactsActivity is in
 * front, requests a favorites refresh and starts background deletes. It also owns a discovery
 * listener, exposed through getClientListener, that shares this handler's context and contact
 * manager. A lazily created per-contact flag table is filled by callers through putContactFlag and
 * cleared by id when an accept, reject, undelete or delete-ok event arrives.
 */
package com.ralnerex.android.xms.helpers;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.ralnerex.android.commons.AndroidUtils;
import com.ralnerex.android.xms.PersistentVars;
import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.android.xms.ui.AddContactsActivity;
import com.ralnerex.android.xms.ui.dialog.AlertDialogFragment;
import com.ralnerex.sdk.ProtocolException;
import com.ralnerex.sdk.ProtocolException2;
import com.ralnerex.sdk.control.ContactControl;
import com.ralnerex.sdk.control.ContactEventListener;
import com.ralnerex.sdk.events.ContactEvent;
import com.ralnerex.sdk.events.ContactEvent.Type;
import com.ralnerex.sdk.events.Event;
import com.ralnerex.sdk.model.Contact;
import com.ralnerex.sdk.model.ContactBase;
import com.ralnerex.util.Log2;

import java.util.Hashtable;

/**
 * DisplayName lookup, alerts and deletes of contacts....
 */
public final class ContactEventHandler implements ContactEventListener {


    /**
     * Package-private so ContactDeleteThread and ContactDiscoveryListener can read it.
     */
    final Context context;
    final ContactControl contactManager;

    /**
     * Created on first putContactFlag and null until then, so every reader checks for null.
     */
    private Hashtable<String, Boolean> contactFlags;
    /**
     * Built at construction with a back reference to this handler.
     */
    com.ralnerex.sdk.control.ClientEventListener clientListener = new ContactDiscoveryListener(this);

    public ContactEventHandler(Context context, ContactControl contactManager) {
        this.context = context;
        this.contactManager = contactManager;
    }

    public final com.ralnerex.sdk.control.ClientEventListener getClientListener() {
        return clientListener;
    }

    @Override
    public final void onEvent(ContactEvent contactEvent) {
        ContactEvent.Type type = contactEvent.getType();
        if (type == ContactEvent.Type.CONTACT_DELETE) {
            Contact contact = (Contact) contactEvent.getData();
            if (contact != null) {
                deleteContact(contact.getContactId());
            }
        } else if (type == ContactEvent.Type.CONTACT_NEW_SUGGESTED) {
            Contact contact = (Contact) contactEvent.getData();
            if (contact instanceof Contact) {
                if (contact.isReachable()) {
                    // Reset suggestions bar dismissed flag on a new suggested contact.
                    PersistentVars.setSuggestionsBarDismissed(false);
                }
            }
        } else if ((type == ContactEvent.Type.CONTACT_LOOKUP_OK || type == ContactEvent.Type.CONTACT_LOOKUP_EXISTS) &&
                (contactEvent.getData() instanceof Contact || contactEvent.getData() instanceof String)) {
            if (!contactEvent.isFlag()) {
                String displayName = getContactName(contactEvent);
                if (displayName != null) {
                    // EXISTS shows a fixed message, OK shows the resolved display name; when no
                    // name resolves, no toast is shown.
                    String toastContent = type == ContactEvent.Type.CONTACT_LOOKUP_EXISTS ? context.getString(R.string.contact_already_exists)
                            : context.getString(R.string.contact_added, displayName);
                    AndroidUtils.showToast(context, toastContent);
                }
            } else {
                Log2.debug("ContactHelper", "skipping toast as it was programmatically requested...");
            }
        } else if (type == ContactEvent.Type.JOIN_DISTRIBUTION_LIST_SUCCESS &&
                (contactEvent.getData() instanceof Contact || contactEvent.getData() instanceof String)) {
            String contactName = getContactName(contactEvent);
            String text = context.getString(R.string.contact_added_distribution_list, contactName);
            AndroidUtils.showToast(context, text);
        } else if (type == ContactEvent.Type.JOIN_DISTRIBUTION_LIST_FAILED) {
            // Join failures are not reported while AddContactsActivity is the current fragment
            // activity.
            if (!(XmsControl.getInstance().getFragmentActivity() instanceof AddContactsActivity)) {
                ProtocolException2 exception2 = contactEvent.getContact();
                if (exception2 != null) {
                    // Two specific error ids and undeliverable messages get their own toasts; any
                    // other error is passed to the event dispatcher.
                    int errorId = exception2.getErrorId();
                    if (errorId == 357) {
                        AndroidUtils.showToast(context, R.string.xms_contact_already_suspended);
                    } else if (errorId == 358) {
                        AndroidUtils.showToast(context, R.string.xms_contact_suspended);
                    } else if (errorId == ProtocolException.ERROR_MESSAGE_UNDELIVERABLE) {
                        String toast = context.getString(R.string.xms_contact_reject_failed, String.valueOf(exception2.getErrorId()));
                        AndroidUtils.showToast(context, toast);
                    } else {
                        XmsControl.getInstance().getEventDispatcher().accept(exception2);
                    }
                }
            }
        } else if (type == ContactEvent.Type.CONTACT_PENDING_REQUEST_RECEIVED) {
            FragmentActivity fragmentActivity = XmsControl.getInstance().getFragmentActivity();
            // With AddContactsActivity in front, a dialog is shown through its fragment manager;
            // elsewhere only a toast with the close text appears.
            if (fragmentActivity instanceof AddContactsActivity) {
                AddContactsActivity dialogContainer = (AddContactsActivity) fragmentActivity;
                new AlertDialogFragment.Builder().setTitle(R.string.contact_status_title).setMessage(R.string.contact_status_message).
                        setPositiveButton(R.string.contact_status_close).build()
                        .show(dialogContainer.getSupportFragmentManager(), "contact_pending_request");
            } else {
                AndroidUtils.showToast(context, R.string.contact_status_close);
            }
        } else if (type == ContactEvent.Type.CONTACT_FAVORITED || type == ContactEvent.Type.CONTACT_UNFAVORITED) {
            Contact favorite = (Contact) contactEvent.getData();
            if (favorite.getContactId() != null) {
                synchronized (this) {
                    XmsControl.getInstance().getClient().getEventBus().getFavoriteContacts().requestUpdate();
                }
            }
        } else if (type == ContactEvent.Type.CONTACT_ACCEPT_OK ||
                type == ContactEvent.Type.CONTACT_ACCEPT_FAILED ||
                type == ContactEvent.Type.CONTACT_REJECT_OK ||
                type == ContactEvent.Type.CONTACT_REJECT_FAILED ||
                type == ContactEvent.Type.CONTACT_UNDELETE_OK ||
                type == ContactEvent.Type.CONTACT_UNDELETE_FAILED ||
                type == ContactEvent.Type.CONTACT_DELETE_OK) {
            // Only a String payload is used as the id, so a Contact payload leaves its flag in
            // place.
            String contactId = (contactEvent.getData() instanceof String) ? (String) contactEvent.getData() : null;
            // Hashtable does not accept null keys
            if (contactFlags != null && contactId != null) {
                contactFlags.remove(contactId);
            }
            if (type == ContactEvent.Type.CONTACT_ACCEPT_OK) {
                String displayName = getContactName(contactEvent);
                if (displayName != null) {
                    AndroidUtils.showToast(context, context.getString(R.string.contact_added, displayName));
                }
            }
        }
    }

    /**
     * Hashtable throws NullPointerException for a null contactId or flag.
     */
    public final void putContactFlag(String contactId, Boolean flag) {
        if (contactFlags == null) {
            contactFlags = new Hashtable<String, Boolean>();
        }
        contactFlags.put(contactId, flag);
    }

    /**
     * Returns null both when no table exists and when the id has no entry.
     */
    public final Boolean getContactFlag(String contactId) {
        return contactFlags != null ? contactFlags.get(contactId) : null;
    }

    /**
     * A Contact payload is resolved from the object; anything else is cast to String and looked up
     * by id.
     */
    private String getContactName(ContactEvent contactEvent) {
        String displayName = null;
        if (contactEvent.getData() instanceof Contact) {
            Contact contact = (Contact) contactEvent.getData();
            displayName = contactManager.resolveDisplayName((ContactBase) contact);
        } else {
            String contactId = (String) contactEvent.getData();
            displayName = contactManager.getDisplayName(contactId);
        }
        return displayName;
    }

    /**
     * Deletes the contact on a background thread.
     *
     * @param contactId The contact's ID to be deleted
     */
    public final void deleteContact(String contactId) {
        // A null id is ignored; otherwise each call starts its own thread, so two deletes of one
        // id can run at the same time.
        if (contactId != null) {
            new ContactDeleteThread(this, contactId).start();
        }
    }
}
