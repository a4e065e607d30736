package com.ralnerex.android.persist;

import android.database.Cursor;

import com.ralnerex.sdk.model.Contact;
import com.ralnerex.sdk.model.ContactField;
import com.ralnerex.sdk.model.ContactProperty;
import com.ralnerex.util.Log2;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * The Cursor object is not an Enumeration, but this class implements the
 * Enumeration interface such that the results of a cursor can be used by a
 * clients that are not aware of Cursor objects. Note that the cursor is closed
 * as soon as there are no more contacts.
 */
final class ContactCursorEnumeration implements Enumeration<Contact> {
    final ContactStore store;
    private final Cursor cursor;
    private final int shortIdIndex;
    private final int flagIndex;
    private final String[] columnNames; // all column names
    private final Map<String, ContactProperty> columnTypes; // key is columnName (lowercase), value is the property type associated with the column

    @Override
    public final boolean hasMoreElements() {
        // An open cursor means a row is still available, because readContact closes the cursor as
        // soon as it steps past the last row.
        return !cursor.isClosed();
    }

    @Override
    public final Contact nextElement() {
        return readContact();
    }

    /**
     * Wrap a cursor that retrieves contacts from the local database.
     *
     * @param cursor The cursor containing the query result.
     */
    ContactCursorEnumeration(final ContactStore store, final Cursor cursor) {
        // The cursor must already be on its first row, since the constructor does not move it.
        // Callers call moveToFirst first.
        this.store = store;
        this.cursor = cursor;
        this.shortIdIndex = cursor.getColumnIndex("shortid"); // short id
        this.flagIndex = cursor.getColumnIndex(ContactColumns.flagColumn); // pending/suggestion
        this.columnNames = cursor.getColumnNames();
        this.columnTypes = new HashMap<String, ContactProperty>();
        this.columnTypes.putAll(store.contactColumns);
        // Session columns are added after contact columns, so a session property replaces a
        // contact property with the same column name.
        this.columnTypes.putAll(store.sessionColumns);
        // the suggested flag is handled separately
        this.columnTypes.remove(ContactField.SUGGESTED);
    }

    /**
     * @see java.util.Enumeration#nextElement()
     */
    public final Contact readContact() {
        // Once the cursor is closed the data is used up, and this is reported as Enumeration
        // requires.
        if (cursor.isClosed()) {
            throw new NoSuchElementException();
        }

        Contact contact;
        try {
            // The flag is read before the loop so the Contact can be created with its pending
            // state. The loop then skips that column.
            final boolean isPending = cursor.getInt(flagIndex) == 1; // pending/suggestion
            contact = new Contact(isPending);

            String shortId = null;
            for (final String name : columnNames) {
                // Column names come from the query itself. Names with no entry in columnTypes are
                // ignored.
                final int index = cursor.getColumnIndex(name);

                // the flag column has already been processed into the new contact record as suggested/pending
                if (ContactColumns.flagColumn.equals(name)) {
                    continue;
                }

                // capture the short ID, and register it, we do that later in this method
                if ("shortid".equals(name)) {
                    shortId = cursor.getString(shortIdIndex);
                }

                // if the property is found in our lookup, then we read the value and set on the contact object
                final ContactProperty property = columnTypes.get(name);
                if (property != null) {
                    Object propertyValue = null;
                    if (String.class.equals(property.getValueType())) {
                        propertyValue = cursor.getString(index);
                    } else if (Boolean.class.equals(property.getValueType())) {
                        final int i = cursor.getInt(index);
                        // Any stored value other than 1 becomes FALSE.
                        propertyValue = i == 1 ? Boolean.TRUE : Boolean.FALSE;
                    } else if (Long.class.equals(property.getValueType())) {
                        propertyValue = cursor.getLong(index);
                    } else if (Integer.class.equals(property.getValueType())) {
                        propertyValue = cursor.getInt(index);
                    }
                    if (propertyValue != null) {
                        contact.setProperty(property, propertyValue);
                    }
                }
            }
            // register this contact
            if (shortId != null) {
                // The mapping is added after all properties are set, because only then is the
                // contact id known.
                DatabaseManager.getInstance().getQueries().addMapping(shortId, contact.getContactId());
            }
        } catch (final RuntimeException ex) {
            // On failure the cursor is closed before the exception is rethrown, so hasMoreElements
            // returns false afterwards.
            closeCursor();
            throw ex;
        } finally {
            // if there are no more elements, then this may be our last chance, as the caller should not call us any longer
            if (!cursor.isClosed()) {
                // Advancing here keeps hasMoreElements free of side effects. Closing past the last
                // row makes the closed state the end-of-data signal.
                if (!cursor.moveToNext()) {
                    closeCursor();
                }
            }
        }
        return contact;
    }

    final void closeCursor() {
        Log2.debug(ContactStore.TAG, "Closing ContactCursorEnumeration...");
        cursor.close();
    }
}
