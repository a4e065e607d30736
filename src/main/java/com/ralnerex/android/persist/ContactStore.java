/*
 * Keeps contacts in the local SQLite database managed by DatabaseManager. The constructor builds
 * two maps from lowercase column name to ContactProperty. ContactSaveTask uses them to write rows
 * and ContactCursorEnumeration uses them to read rows back. initialize must run first, because
 * every other method goes through the database field it sets. Reads join contacts with
 * contacts_session_info and wrap the resulting cursor in a ContactCursorEnumeration.
 */
package com.ralnerex.android.persist;

import android.database.Cursor;

import com.ralnerex.sdk.Client;
import com.ralnerex.sdk.model.Contact;
import com.ralnerex.sdk.model.ContactField;
import com.ralnerex.sdk.model.ContactProperty;
import com.ralnerex.sdk.model.PresenceField;
import com.ralnerex.util.Log2;
import com.ralnerex.util.RingBuffer;
import com.ralnerex.util.TaskExecutor;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The Contact Store is implemented using a SQLite 3 database.
 */
public class ContactStore extends com.ralnerex.sdk.model.store.EventQueueStore {
    static final String TAG = com.ralnerex.android.persist.ContactStore.class.getSimpleName();

    DatabaseManager database;
    final Map<String, ContactProperty> contactColumns; // key is columnName (lowercase), value is the property type associated with the column
    final Map<String, ContactProperty> sessionColumns; // key is columnName (lowercase), value is the property type associated with the column

    public ContactStore() {
        contactColumns = new HashMap<String, ContactProperty>();
        for (final ContactProperty property : ContactProperty.ALL) {
            contactColumns.put(property.getName().toLowerCase(Locale.US), property);
        }
        // ContactField entries are added after ContactProperty.ALL, so when both have the same
        // lowercased name, the ContactField entry replaces the earlier one.
        for (final ContactProperty property : ContactField.ALL) {
            contactColumns.put(property.getName().toLowerCase(Locale.US), property);
        }

        // Session columns come from PresenceField only; these are the values ContactSaveTask
        // writes to contacts_session_info.
        sessionColumns = new HashMap<String, ContactProperty>();
        for (final ContactProperty property : PresenceField.ALL) {
            sessionColumns.put(property.getName().toLowerCase(Locale.US), property);
        }
    }

    @Override
    public final void initialize(final Client client) {
        database = DatabaseManager.create(client);
    }

    /**
     * synchronized makes batches sent to this store run one at a time. DatabaseManager.runBatch
     * runs every queued Runnable inside a single transaction.
     */
    @Override
    public final synchronized void runBatch(final RingBuffer batch) {
        database.runBatch(batch);
    }

    @Override
    public final void saveContact(final Contact contact) {
        database.runTransaction(new ContactSaveTask(this, contact));
    }

    @Override
    public final void clear() {
        super.clear();
        // The delete runs later on the TaskExecutor, so matching rows may still be present right
        // after clear returns.
        TaskExecutor.getInstance().submit(new ClearContactsTask(this));
    }

    @Override
    public final Contact findContact(final String contactId) {
        Cursor c = null;
        ContactCursorEnumeration contacts = null;
        try {
            // The following query uses a join to the second database table.
            final StringBuilder sb = new StringBuilder();
            // A short id is matched against contacts.shortid and anything else against the contact
            // id column. Either way the value is bound as the single ? argument.
            sb.append("\n SELECT ").append(DatabaseManager.CONTACTS_COLUMNS)
              .append("\n FROM ").append(DatabaseManager.CONTACTS_JOIN)
              .append("\n WHERE contacts").append(".")
              .append(DatabaseManager.getInstance().getQueries().isShortId(contactId) ? "shortid" : ContactColumns.CONTACT_ID)
              .append(" = ?");
            final String query = sb.toString();
            c = database.rawQuery(query, new String[] {String.valueOf(contactId)});
            // Only the first matching row is read into a Contact; an empty result makes the method
            // return null.
            if (c.moveToFirst()) {
                contacts = new ContactCursorEnumeration(this, c);
                if (contacts.hasMoreElements()) {
                    return contacts.readContact();
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
            if (contacts != null) {
                contacts.closeCursor();
            }
        }
        return null;
    }

    final String findContactIdByShortId(final String shortId) {
        Cursor c = null;
        String id = null;
        try {
            final StringBuilder sb = new StringBuilder();
            sb.append("\n SELECT ").append(ContactColumns.CONTACT_ID)
              .append("\n FROM contacts")
              .append("\n WHERE contacts.shortid = ?");
            final String query = sb.toString();
            c = database.rawQuery(query, new String[] {shortId});
            if (c.moveToFirst()) {
                id = c.getString(c.getColumnIndex(ContactColumns.CONTACT_ID));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // Falls back to the input: if no row has shortid 'abc', the method returns 'abc' itself.
        return id != null ? id : shortId; // if null, then just return shortid as-is
    }

    @Override
    public final Enumeration<Contact> getEntries() {
        Cursor c = null;
        ContactCursorEnumeration contacts = null;
        try {
            // The following query uses a join to the second database table.
            final StringBuilder sb = new StringBuilder();
            sb.append("\n SELECT ").append(DatabaseManager.CONTACTS_COLUMNS)
              .append("\n FROM ").append(DatabaseManager.CONTACTS_JOIN);
            final String query = sb.toString();
            c = database.rawQuery(query, (String[])null);
            // When there are rows, the returned enumeration owns the open cursor and closes it
            // once moveToNext fails after the last row, so the cursor is not closed here.
            if (c.moveToFirst()) {
                contacts = new ContactCursorEnumeration(this, c);
            } else {
                c.close();
            }
        } catch (Exception e) {
            Log2.error(TAG, "Error loading contact as Enumeration", e);
            if (c != null) {
                c.close();
            }
        }
        // Null is returned both for an empty result and when the query throws, so callers must
        // check for null before enumerating.
        return contacts;
    }
}
