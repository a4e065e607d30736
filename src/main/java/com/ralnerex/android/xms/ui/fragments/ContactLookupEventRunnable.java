/*
 * Applies the result of a contact lookup or distribution-list join to the add-contacts screen.
 * Each event type it recognizes re-enables the input, and types it does not list leave the screen
 * untouched. A failure is shown in one of four ways: as an error on the PIN field, as an invite
 * dialog for an unregistered phone number, as a toast, or by handing it to the app-wide event
 * dispatcher.
 */
package com.ralnerex.android.xms.ui.fragments;

import android.support.v4.app.FragmentActivity;

import com.ralnerex.android.commons.AndroidUtils;
import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.android.xms.ui.dialog.InvitePhoneContactDialog;
import com.ralnerex.sdk.ProtocolException;
import com.ralnerex.sdk.ProtocolException2;
import com.ralnerex.sdk.events.ContactEvent;
import com.ralnerex.sdk.model.Contact;

final class ContactLookupEventRunnable implements Runnable {
    final AddContactsFragment fragment;
    final ContactEvent event;
    /**
     * Supplies the context for the backend-error toast, while the fragment supplies the PIN-field
     * strings.
     */
    final FragmentActivity activity;

    ContactLookupEventRunnable(AddContactsFragment fragment, ContactEvent event, FragmentActivity activity) {
        this.fragment = fragment;
        this.event = event;
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (ContactEvent.Type.CONTACT_LOOKUP_OK.equals(event.getType())) {
            if (event.getData() instanceof Contact) {
                final Contact contact = (Contact) event.getData();
                contact.isEnabled();
            }
            AddContactsFragment.setInputEnabled(fragment, true);
        } else if (ContactEvent.Type.CONTACT_LOOKUP_EXISTS.equals(event.getType())) {
            AddContactsFragment.setInputEnabled(fragment, true);
        } else if (ContactEvent.Type.CONTACT_LOOKUP_FAILED.equals(event.getType())) {
            AddContactsFragment.setInputEnabled(fragment, true);
            fragment.pinField.setError(fragment.getString(R.string.pin_not_found));
        } else if (ContactEvent.Type.CONTACT_LOOKUP_FAILED_NO_USER.equals(event.getType())) {
            AddContactsFragment.setInputEnabled(fragment, true);
            // Reads the field's current text, trimmed, so the invite targets what is typed now; a
            // non-phone entry gets the PIN-not-found error instead.
            final String phoneNumber = fragment.pinField.getText().toString().trim();
            if (AddContactsFragment.isPhoneNumber(fragment, phoneNumber)) {
                InvitePhoneContactDialog.newInstance(phoneNumber).show(
                    fragment.getFragmentManager(), "InvitePhoneContactDialog");
            } else {
                fragment.pinField.setError(fragment.getString(R.string.pin_not_found));
            }
        } else if (ContactEvent.Type.CONTACT_LOOKUP_FAILED_OWN_PIN_OR_NUMBER.equals(event.getType())) {
            AddContactsFragment.setInputEnabled(fragment, true);
            fragment.pinField.setError(fragment.getString(R.string.pin_own_number_error));
        } else if (event.getType() == ContactEvent.Type.JOIN_DISTRIBUTION_LIST_SUCCESS) {
            // Focus is cleared from the PIN field before input is re-enabled; no error is shown on
            // success.
            fragment.pinField.clearFocus();
            AddContactsFragment.setInputEnabled(fragment, true);
        } else if (event.getType() == ContactEvent.Type.JOIN_DISTRIBUTION_LIST_FAILED) {
            // The failure's exception is carried by the event and read through getContact().
            final ProtocolException2 protocolException = event.getContact();
            AddContactsFragment.setInputEnabled(fragment, true);
            // With no exception attached, only the input is re-enabled and nothing is shown.
            if (protocolException != null) {
                // Error ids 357 and 358 map to their own PIN-field messages. The
                // undeliverable-message id becomes a toast naming the id, and any other id goes to
                // the event dispatcher.
                if (protocolException.getErrorId() == 357) {
                    fragment.pinField.setError(fragment.getString(R.string.pin_expired));
                } else if (protocolException.getErrorId() == 358) {
                    fragment.pinField.setError(fragment.getString(R.string.pin_max_group_limit_exceeded));
                } else if (protocolException.getErrorId() == ProtocolException.ERROR_MESSAGE_UNDELIVERABLE) {
                    final String message = activity.getString(R.string.error_backend, String.valueOf(protocolException.getErrorId()));
                    AndroidUtils.showToast(activity, message);
                } else {
                    XmsControl.getInstance().getEventDispatcher().accept(protocolException);
                }
            }
        } else if (event.getType() == ContactEvent.Type.CONTACT_PENDING_REQUEST_RECEIVED) {
            AddContactsFragment.setInputEnabled(fragment, true);
        }
    }
}
