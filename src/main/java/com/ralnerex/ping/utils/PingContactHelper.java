package com.ralnerex.ping.utils;

import com.ralnerex.ping.model.PingContact;
import com.ralnerex.ping.model.PingContactProperty;
import com.ralnerex.ping.model.PingContactSessionInfoProperty;
import com.ralnerex.sdk.io.PersistenceHelper;
import com.ralnerex.sdk.model.Contact;

import java.util.Hashtable;

/**
 * This helper class is used by the PingContact class to convert to/from BE
 * messages.
 *
 */
public final class PingContactHelper implements PersistenceHelper.PersistableObjectConverter {

    private final static String CONTACT_VERSION = "android.xms.110519";
    /**
     * Stored in the same Hashtable as the contact properties, with the string "true" or "false" as
     * its value.
     */
    private final static Object PROP_SUGGESTED = "PingContact.suggested";

    public String getRequiredVersion() {
        return CONTACT_VERSION;
    }

    /**
     * Builds a PingContact from properties received from a server message.
     *
     * @param suggested
     * @param params
     * @return
     */
    public static PingContact createFromEMF(boolean suggested, final Hashtable params) {
        final PingContact newContact = new PingContact(suggested);
        // The user id is set only when the contact is created and is not touched by updateFromEMF;
        // it is set directly, without the null check in setContactProperty.
        newContact.setProperty(PingContactProperty.USER_ID, params.get("uid"));

        updateFromEMF(newContact, params);
        return newContact;
    }

    /**
     * Updates a PingContact from properties received from a server message.
     *
     * @param contact
     * @param params
     */
    public static void updateFromEMF(PingContact contact, final Hashtable params) {
        // A key missing from params is skipped, so an update keeps the contact's current value
        // instead of clearing it.
        setContactProperty(contact, PingContactProperty.REGISTERED_NAME, params.get("registered_name"));
        setContactProperty(contact, PingContactProperty.DISPLAY_NAME, params.get("name"));
        setContactProperty(contact, PingContactProperty.PHONE_NUMBER, params.get("phone"));
        setContactProperty(contact, PingContactProperty.FACEBOOK_ID, params.get("facebook_id"));
        setContactProperty(contact, PingContactProperty.PICTURE_URL, params.get("dp_url"));
        // Flags arrive as strings, and the cast requires that; a missing key yields null, which
        // leaves the flag unchanged.
        setContactProperty(contact, PingContactProperty.BLOCKED, getBooleanValue((String)params.get("blocked")));
        setContactProperty(contact, PingContactProperty.OUT_OF_SYNC, getBooleanValue((String)params.get("out_of_sync")));
        setContactProperty(contact, PingContactProperty.REQUEST, getBooleanValue((String)params.get("contact_request")));
        setContactProperty(contact, PingContactProperty.TYPE, params.get("type"));
        setContactProperty(contact, PingContactProperty.ACCOUNT_DELETED, getBooleanValue((String)params.get("account_deleted")));
    }

	/**
     * Updates a PingContact instance from properties received from a server message.
     *
     * @param contact the contact to be updated
     * @param params	parameters received from a server message
     */
    public static void updateSessionInfoFromEMF(PingContact contact, final Hashtable params) {
		updateContactFromSerializedProperties(contact, params, PingContactSessionInfoProperty.PERSISTED_PROPERTIES);
    }

    /**
     * Returns a new PingContact loaded from persisted properties (e.g. from our persistent cache).
     *
     * @param properties
     * @return a new PingContact instance
     */
    public Object createFromProperties(Hashtable properties) {
        // properties must hold the PROP_SUGGESTED entry written by getProperties, because the flag
        // is a constructor argument and is read before anything else.
        PingContact newContact = new PingContact(properties.get(PROP_SUGGESTED).equals("true"));
        // The three property lists are applied in the same order that getProperties writes them.
        updateContactFromSerializedProperties(newContact, properties, Contact.Property.PERSISTED_PROPERTIES);
        updateContactFromSerializedProperties(newContact, properties, PingContactProperty.PERSISTED_PROPERTIES);
		updateContactFromSerializedProperties(newContact, properties, PingContactSessionInfoProperty.PERSISTED_PROPERTIES);
        return newContact;
    }

    private static void updateContactFromSerializedProperties(PingContact contact, final Hashtable properties, Contact.Property[] propertiesToCopy) {
		// setContactProperty() being a static method will not be overriden, and child override of this method will also require child's PERSIST_PROPERTIES, so as long as getValueFromProperties() is not static will get non overridden version
		for (int i = 0; i < propertiesToCopy.length; ++i) {
			setContactProperty(contact, propertiesToCopy[i], propertiesToCopy[i].getValueFromProperties(properties));
		}
	}


    /**
     * Returns the contact properties ready to persist.
     *
     * @param persistableObject
     * @return
     */
    public Hashtable getProperties(Object persistableObject) {
        PingContact contact = (PingContact) persistableObject;

        // 6 is only the initial capacity; the table grows as more properties are added.
        Hashtable properties = new Hashtable(6);
        properties.put(PROP_SUGGESTED, contact.isSuggested() ? "true" : "false");
        updateSerializedPropertiesFromContact(contact, properties, Contact.Property.PERSISTED_PROPERTIES);
        updateSerializedPropertiesFromContact(contact, properties, PingContactProperty.PERSISTED_PROPERTIES);
		updateSerializedPropertiesFromContact(contact, properties, PingContactSessionInfoProperty.PERSISTED_PROPERTIES);

        return properties;
    }

    private static void updateSerializedPropertiesFromContact(PingContact contact, Hashtable properties, Contact.Property[] propertiesToCopy) {
		// putProperty() being a static method will not be overriden, and child override of this method will also require child's PERSIST_PROPERTIES, so as long as getSerializedValueFromContact() is not static will get non overridden version
	    for (int i = 0; i < propertiesToCopy.length; ++i) {
			putProperty (properties, propertiesToCopy[i].name(), propertiesToCopy[i].getSerializedValueFromContact(contact));
	    }
    }

    private static Boolean getBooleanValue(final String value) {
        // "true" in any case or "1" give TRUE, e.g. "True" and "TRUE"; any other string such as
        // "0" or "yes" gives FALSE; null stays null.
        return (value != null) ? ("true".equals(value.toLowerCase()) || "1".equals(value) ? Boolean.TRUE : Boolean.FALSE) : null;
    }

    private static void setContactProperty(PingContact contact, final Contact.Property property, final Object value) {
        // Null means the value is absent, so the contact keeps what it has.
        if (value != null) {
            contact.setProperty(property, value);
        }
    }

    private static void putProperty(Hashtable properties, final String propertyName, final Object propertyValue)
    {
        if (propertyValue != null) {
            properties.put(propertyName, propertyValue);
        } else {
            // Hashtable cannot hold null values, so a null value removes the key instead.
            properties.remove(propertyName);
        }
    }
}
