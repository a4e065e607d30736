package com.ralnerex.sdk.model.store;

import com.ralnerex.sdk.Client;
import com.ralnerex.sdk.model.Contact;
import com.ralnerex.util.RingBuffer;

import java.util.Enumeration;

/**
 * Persistent store of the contact list.
 */
public abstract class EventQueueStore {

    public abstract void initialize(Client client);

    /** Runs the queued store operations of the batch in one go. */
    public abstract void runBatch(RingBuffer batch);

    public abstract void saveContact(Contact contact);

    /**
     * Nothing is held at this level; subclasses drop their stored contacts.
     */
    public void clear() {
    }

    public abstract Contact findContact(String contactId);

    public abstract Enumeration<Contact> getEntries();
}
