package com.ralnerex.android.sync;

/**
 * Represents a listener that is invoked whenever phonebook contents have changed
 */
public interface ContactsChangeListener {

    /**
     * Invoked when the content of the phone's Address Book has changed
     */
    void onContactsChanged();
}
