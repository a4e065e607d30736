/*
 * Applies a confirmed mute change locally. On an OK result it sets MUTED to the requested value,
 * re-adds the contact to the control and dispatches CONTACT_MUTED or CONTACT_UNMUTED. A failed
 * result changes nothing and is only logged.
 */
package com.ralnerex.sdk.control;

import com.ralnerex.sdk.ActionResult;
import com.ralnerex.sdk.ResultCallback;
import com.ralnerex.sdk.events.ContactEvent;
import com.ralnerex.sdk.model.Contact;
import com.ralnerex.sdk.model.ContactField;
import com.ralnerex.util.Log2;

/**
 * Callback for contact mute requests.
 */
final class MuteContactCallback implements ResultCallback {

    final ContactControl control;
    final Contact contact;
    final boolean muted;

    MuteContactCallback(ContactControl parent, Contact c, boolean muted) {
        this.control = parent;
        this.contact = c;
        this.muted = muted;
    }

    @Override
    public void onResult(ActionResult result) {
        Log2.debug("ContactControl", "muteContact result: " + result);
        if (result.isOk()) {
            contact.setProperty(ContactField.MUTED, muted ? Boolean.TRUE : Boolean.FALSE);
            control.addContact(contact);
            control.dispatchEvent(
                    new ContactEvent(muted ? ContactEvent.Type.CONTACT_MUTED : ContactEvent.Type.CONTACT_UNMUTED,
                            contact));
        }
    }
}
