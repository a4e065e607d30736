/*
 * Chat message carrying a forwarded contact built from three values: a user id, a phone number
 * stored under the key "name", and a pin. The contact comes from direct arguments, from a
 * Hashtable of string properties, or from an a.b.a.c value, and serialize writes the same three
 * keys back out, the pin taken from getContactId2, so the last two constructors can read them.
 */
package com.ralnerex.sdk.model;

import java.util.Hashtable;

public final class ForwardedContactChatMessage extends ChatMessage {

    private final ForwardedContact contact;
    
    public ForwardedContactChatMessage(long timestamp, String from, String to, String message, ForwardedContact contact) {
        // New outgoing messages start with an empty id and status 0.
        this("", timestamp, from, to, message, contact, 0);
    }

    public ForwardedContactChatMessage(String id, long timestamp, String from, String to, String message, ForwardedContact contact, int status) {
        super(id, timestamp, from, to, message, status);
        this.contact = contact;
    }

    public ForwardedContactChatMessage(String messageId, Hashtable<String, String> props) {
        super(messageId, props);
        String userId = props.get("userId");
        // The phone number travels under the "name" key, not under "phoneNumber".
        String phoneNumber = props.get("name");
        String pin = props.get("pin");
        this.contact = new ForwardedContact(userId, phoneNumber, pin);
    }

    public ForwardedContactChatMessage(ForwardedContactChatMessage message) {
        this(message.getMessage(), message.getTimestamp(), message.getId(), message.getFrom(), message.getTo(), message.contact, message.getStatus());
        setGroupOrigSenderId(message.getGroupOrigSenderId());
        setNote(message.getNote());
    }

    public ForwardedContactChatMessage(String id, long timestamp, String from, String to, String message, int status, a.b.a.c json) {
        super(id, timestamp, from, to, message, status);
        try {
            String userId = json.g("userId");
            String phoneNumber = json.g("name");
            String pin = json.g("pin");
            contact = new ForwardedContact(userId, phoneNumber, pin);
        } catch (a.b.a.b e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    public ForwardedContact getForwardedContact() {
        return contact;
    }

    public String toString() {
        return "ForwardedContactChatMessage ("+contact.getPhoneNumber()+")";
    }

    public String serialize() {
        Hashtable<String, String> props = new Hashtable<String, String>();
        props.put("userId", contact.getContactId());
        props.put("name", contact.getPhoneNumber());
        props.put("pin", contact.getContactId2());
        return new a.b.a.c(props).toString();
    }

}
