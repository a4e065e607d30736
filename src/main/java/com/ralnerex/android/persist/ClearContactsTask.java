package com.ralnerex.android.persist;

/**
 * Deletes the contact rows whose contact id is the text 'null'.
 */
final class ClearContactsTask implements Runnable {
    final ContactStore store;

    ClearContactsTask(final ContactStore store) {
        this.store = store;
    }

    @Override
    public final void run() {
        // Only rows whose contact id is the literal text 'null' are removed; every other contact
        // stays.
        this.store.database.delete("contacts", ContactColumns.CONTACT_ID + " = 'null'", (String[])null);
    }
}
