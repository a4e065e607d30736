/*
 * Maps a Hashtable of string keys to Contact properties. createContact sets the user id and then
 * calls populateContact, which copies only present keys, so a later populateContact on an existing
 * contact keeps the values the table lacks; boolean flags pass through parseBoolean first.
 * populateModelFields lets each PresenceField parse its own value, copyFields copies listed
 * properties between contacts, and computeHash caches a hash over all property names.
 */
package com.ralnerex.sdk.events2;

import com.ralnerex.sdk.model.Contact;
import com.ralnerex.sdk.model.ContactBase;
import com.ralnerex.sdk.model.ContactField;
import com.ralnerex.sdk.model.ContactProperty;
import com.ralnerex.sdk.model.PresenceField;

import java.util.Hashtable;

public final class ContactMapper {

    /**
     * Cached hash over the keys of all {@link ContactProperty} tables; 1 means not yet computed.
     */
    private static int hash = 1;


    public static Contact createContact(boolean full, Hashtable nodes) {
        Contact contact = new Contact(full);
        // Set even when uid is absent, unlike the fields below.
        contact.setProperty(ContactField.USER_ID, nodes.get("uid"));
        populateContact(contact, nodes);
        return contact;
    }

    /*
     * Update a Contact instance from the master nodes.
     */
    public static void populateContact(Contact contact, Hashtable nodes) {
        setIfPresent(contact, ContactField.REGISTERED_NAME, nodes.get("registered_name"));
        setIfPresent(contact, ContactProperty.DISPLAY_NAME, nodes.get("name"));
        setIfPresent(contact, ContactField.PHONE_NUMBER, nodes.get("phone"));
        setIfPresent(contact, ContactField.FACEBOOK_ID, nodes.get("facebook_id"));
        setIfPresent(contact, ContactField.PICTURE_URL, nodes.get("dp_url"));
        // parseBoolean returns null for a missing key, so setIfPresent leaves the field untouched.
        setIfPresent(contact, ContactField.BLOCKED, parseBoolean((String) nodes.get("blocked")));

        // Ignore UID, this is set upon creation.

        setIfPresent(contact, ContactField.OUT_OF_SYNC, parseBoolean((String) nodes.get("out_of_sync")));
        setIfPresent(contact, ContactField.REQUEST, parseBoolean((String) nodes.get("contact_request")));
        setIfPresent(contact, ContactField.TYPE, nodes.get("type"));
        setIfPresent(contact, ContactField.ACC_DELETED, parseBoolean((String) nodes.get("account_deleted")));
        setIfPresent(contact, ContactField.INVITED, parseBoolean((String) nodes.get("invited")));
        setIfPresent(contact, ContactField.URL, nodes.get("url"));
    }

    /**
     * Update the "additional" / transient fields like presence.
     */
    public static void populateModelFields(Contact contact, Hashtable nodes) {
        for (PresenceField field : PresenceField.ALL) {
            // A field whose parseValue yields null keeps its current value.
            setIfPresent(contact, field, field.parseValue(nodes));
        }
    }

	public static void copyFields(ContactBase source, ContactBase target, ContactProperty[] fields) {
		for (int i = fields.length - 1; i >= 0; i--) {
			final ContactProperty field = fields[i];
			// Passes the source value as is, including null.
			target.setProperty(field, source.getProperty(field));
		}
	}

    private static Boolean parseBoolean(String value) {
        // Case-insensitive "true" or exactly "1" give TRUE and any other text gives FALSE: "TRUE"
        // is true, while "yes" and "0" are false.
        return value == null ? null : "true".equals(value.toLowerCase()) || "1".equals(value) ? Boolean.TRUE : Boolean.FALSE;
    }

    private static void setIfPresent(Contact contact, ContactProperty field, Object value) {
        if (value != null) {
            contact.setProperty(field, value);
        }
    }

    public static int computeHash() {
	    // Computed once, then reused. Example with one table of one field whose name hashes to h:
	    // hash = 31 * 1 + h.
	    if (hash == 1) {
			final ContactProperty[][] tables = { ContactProperty.ALL, ContactField.ALL, PresenceField.ALL };
			for (int i = tables.length - 1; i >= 0; i--) {
				final ContactProperty[] fields = tables[i];
				for (int f = fields.length - 1; f >= 0; f--) {
					hash = 31 * hash + fields[f].getName().hashCode();
				}
			}
		}
		return hash;
	}

}
