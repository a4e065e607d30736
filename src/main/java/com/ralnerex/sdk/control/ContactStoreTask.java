/*
 * Runnable that, when run, saves its one contact through the owning control's persistence. This
 * lets the save run on whatever thread executes it.
 */
package com.ralnerex.sdk.control;

import com.ralnerex.sdk.model.Contact;

final class ContactStoreTask implements Runnable {

    final ContactControl control;
    final Contact contact;
    final boolean forceSave;

    ContactStoreTask(ContactControl parent, Contact contact, boolean forceSave) {
        this.control = parent;
        this.contact = contact;
        this.forceSave = forceSave;
    }

    @Override
    public void run() {
        control.persistence.saveContact(contact);
    }
}
