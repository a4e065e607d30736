/*
 * Contact events: a Type plus one of three payloads, chosen by constructor. A Contact or String
 * becomes Event data, a ProtocolException2 is kept in its own field and read through getContact,
 * and the flag can be set only alongside a Contact.
 */
package com.ralnerex.sdk.events;

import com.ralnerex.sdk.ProtocolException2;
import com.ralnerex.sdk.model.Contact;

public final class ContactEvent extends Event<ContactEvent.Type> {

    public enum Type {
        CONTACTMODEL_CHANGED,
        CONTACT_ADD,
        CONTACT_UPDATE,
        CONTACT_DELETE,
        CONTACT_NEW_SUGGESTED,
        CONTACT_ACCEPT_OK,
        CONTACT_ACCEPT_FAILED,
        CONTACT_REJECT_OK,
        CONTACT_REJECT_FAILED,
        CONTACT_BLOCK_OK,
        CONTACT_BLOCK_FAILED,
        CONTACT_UNBLOCK_OK,
        CONTACT_UNBLOCK_FAILED,
        CONTACT_TYPINGSTATE_CHANGED,
        CONTACT_AUTOADDED,
        CONTACT_LOOKUP_OK,
        CONTACT_LOOKUP_FAILED,
        CONTACT_LOOKUP_FAILED_NO_USER,
        CONTACT_LOOKUP_FAILED_OWN_PIN_OR_NUMBER,
        CONTACT_LOOKUP_EXISTS,
        CONTACT_DELETE_OK, CONTACT_DELETE_FAILED, CONTACT_UNDELETE_OK, CONTACT_UNDELETE_FAILED,
        CONTACT_BATCH_UPDATED,
        SUGGESTION_LOOKUP_OK,
        SUGGESTION_LOOKUP_FAILED,
        CHANGE_DISPLAY_NAME_OK,
        CHANGE_DISPLAY_NAME_FAILED,
        CONTACT_SUGGESTED,
        CONTACT_MUTED,
        CONTACT_UNMUTED,
        JOIN_DISTRIBUTION_LIST_SUCCESS,
        JOIN_DISTRIBUTION_LIST_FAILED,
        LEAVE_DISTRIBUTION_LIST_SUCCESS,
        LEAVE_DISTRIBUTION_LIST_FAILED,
        CONTACT_FAVORITED,
        CONTACT_UNFAVORITED,
        SECOND_DEGREE_SUGGESTIONS_COMPLETED, CONTACT_PENDING_REQUEST_RECEIVED;
    }

    /**
     * Set only by the ProtocolException2 constructor, so getContact returns null for events built
     * with a Contact or a String.
     */
    private ProtocolException2 contact;
    /**
     * False unless the three-argument Contact constructor passes true.
     */
    private boolean flag;

    public ContactEvent(final Type type) {
        super(type);
    }

    public ContactEvent(final Type type, final ProtocolException2 contact) {
        super(type);
        this.contact = contact;
    }

    /**
     * Same as passing flag false.
     */
    public ContactEvent(final Type id, final Contact contact) {
        this(id, contact, false);
    }

    public ContactEvent(final Type type, final Contact contact, final boolean flag) {
        super(type, contact);
        this.flag = flag;
    }

    
    /**
     * The String goes to Event data, leaving contact null.
     */
    public ContactEvent(final Type type, final String data) {
        super(type, data);
    }

    public boolean isFlag() {
        return flag;
    }

    /**
     * Returns the ProtocolException2 field, not the Contact passed as data; a Contact is read
     * through the Event data instead.
     */
    public ProtocolException2 getContact() {
        return contact;
    }

    public String toString() {
        return "ContactEvent: " + getType();
    }

}
