/*
 * Writes one contact into two tables inside a DatabaseTask transaction. Properties listed in
 * ContactStore.contactColumns go to contacts, and those in sessionColumns go to
 * contacts_session_info. Each half first looks up the contact id, then builds ContentValues from
 * the contact's properties. It then updates the existing row, or inserts a new one that also
 * carries the contact id and a computed short id. A half writes nothing when every one of its
 * properties is null on the contact.
 */
package com.ralnerex.android.persist;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.ralnerex.sdk.model.Contact;
import com.ralnerex.sdk.model.ContactProperty;

import java.util.Map;

/**
 * Saves a contact into the contacts table and the contacts session table.
 */
final class ContactSaveTask extends DatabaseTask<Void, Contact> {
    final ContactStore store;
    final Contact contact;

    ContactSaveTask(final ContactStore store, final Contact contact) {
        this.store = store;
        this.contact = contact;
    }

    /**
     * Ignores the db and parameter arguments and writes through store.database. The result is
     * always null, so a caller of runTransaction learns only from its boolean whether the save
     * succeeded.
     */
    @Override
    protected final Contact performTransaction(final SQLiteDatabase db, final Void... objects) {

        // save contact
        {
            Cursor c = null;
            try {
                // The existence check selects only the id column. The id is converted with
                // String.valueOf and quoted with sqlEscapeString before it is placed in the where
                // clause.
                c = store.database.query("contacts", new String[] {ContactColumns.CONTACT_ID}, ContactColumns.CONTACT_ID + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(contact.getContactId())), null, null, null, null);
                final ContentValues cv = new ContentValues();
                // Set only when some property has a non-null value; it decides whether this table
                // is written at all.
                boolean hasValues = false;
                for (final Map.Entry<String, ContactProperty> entry : store.contactColumns.entrySet()) {
                    final String columnName = entry.getKey();
                    final ContactProperty property = entry.getValue();
                    final Object value = contact.getProperty(property);
                    // A null property is written as SQL NULL, so an update clears that column, but
                    // a null alone never sets hasValues. Example: if every contact-column property
                    // is null, cv holds only nulls and the contacts table is left untouched.
                    if (value == null) {
                        cv.putNull(columnName);
                    } else if (String.class.equals(property.getValueType())) {
                        // Each cast assumes the value matches the property's declared value type.
                        // A mismatch throws ClassCastException, which DatabaseTask.execute
                        // catches; the transaction then ends without being marked successful, and
                        // execute returns false.
                        cv.put(columnName, (String)value);
                        hasValues = true;
                    } else if (Boolean.class.equals(property.getValueType())) {
                        // Booleans are stored as 1 or 0, matching the i == 1 test
                        // ContactCursorEnumeration uses when it reads them back.
                        cv.put(columnName, Boolean.TRUE.equals(value) ? 1 : 0);
                        hasValues = true;
                    } else if (Long.class.equals(property.getValueType())) {
                        cv.put(columnName, (Long)value);
                        hasValues = true;
                    } else {
                        if (Integer.class.equals(property.getValueType())) {
                            cv.put(columnName, (Integer)value);
                        }
                        // a non-null value of any other type still counts
                        hasValues = true;
                    }
                }
                if (hasValues) {
                    // A row returned by the id query means the contact already exists, so it is
                    // updated in place; otherwise a new row is inserted.
                    if (c.moveToFirst()) {
                        store.database.update("contacts",
                                              cv,
                                              ContactColumns.CONTACT_ID + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(contact.getContactId())),
                                              null);
                    } else {
                        // add the contactId to the ContentValues
                        cv.put(ContactColumns.CONTACT_ID, contact.getContactId());
                        // add the short id
                        cv.put("shortid", store.database.getQueries().computeShortId(contact.getContactId()));

                        // Only the insert path adds the contact id and shortid columns, because an
                        // update already matches an existing row by that id.
                        store.database.insert("contacts",
                                              null,
                                              cv);
                    }

                    // add to the shortid database to ensure we have it registered
                    store.database.getQueries().registerShortId(contact.getContactId());
                }
            } finally {
                // Closes the lookup cursor even when building the values or writing them throws.
                if (c != null) { c.close(); }
            }
        }

        // save session info
        {
            Cursor c = null;
            try {
                // The session half repeats the same lookup against contacts_session_info.
                // Depending on which properties are non-null, a contact can end up with a row in
                // either table, in both, or in neither.
                c = store.database.query("contacts_session_info", new String[] {ContactColumns.CONTACT_ID}, ContactColumns.CONTACT_ID + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(contact.getContactId())), null, null, null, null);
                final ContentValues cv = new ContentValues();
                boolean hasValues = false;
                // sessionColumns holds only PresenceField properties, so presence values are the
                // only ones written here.
                for (final Map.Entry<String, ContactProperty> entry : store.sessionColumns.entrySet()) {
                    final String columnName = entry.getKey();
                    final ContactProperty property = entry.getValue();
                    final Object value = contact.getProperty(property);
                    if (value == null) {
                        cv.putNull(columnName);
                    } else if (String.class.equals(property.getValueType())) {
                        cv.put(columnName, (String)value);
                        hasValues = true;
                    } else if (Boolean.class.equals(property.getValueType())) {
                        cv.put(columnName, Boolean.TRUE.equals(value) ? 1 : 0);
                        hasValues = true;
                    } else if (Long.class.equals(property.getValueType())) {
                        cv.put(columnName, (Long)value);
                        hasValues = true;
                    } else {
                        if (Integer.class.equals(property.getValueType())) {
                            cv.put(columnName, (Integer)value);
                        }
                        // a non-null value of any other type still counts
                        hasValues = true;
                    }
                }
                if (hasValues) {
                    if (c.moveToFirst()) {
                        store.database.update("contacts_session_info",
                                              cv,
                                              ContactColumns.CONTACT_ID + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(contact.getContactId())),
                                              null);
                    } else {
                        // add the contactId to the ContentValues
                        cv.put(ContactColumns.CONTACT_ID, contact.getContactId());
                        // add the short id
                        cv.put("shortid", store.database.getQueries().computeShortId(contact.getContactId()));

                        store.database.insert("contacts_session_info",
                                              null,
                                              cv);
                    }

                    // add to the shortid database to ensure we have it registered
                    store.database.getQueries().registerShortId(contact.getContactId());
                }
            } finally {
                if (c != null) { c.close(); }
            }
        }

        return null;
    }
}
