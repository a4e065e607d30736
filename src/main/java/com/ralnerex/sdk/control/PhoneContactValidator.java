/*
 * Filters the contacts from a DigestChunker source down to the phone numbers the Client accepts
 * for the set region, and caches the result. getValidContacts checks credentials, reads the
 * entries and passes them to validateContacts. validateContacts collects every typed value, has
 * validateNumbers check them and rebuilds one card per contact timestamp holding only the accepted
 * numbers. validateNumbers asks the Client only about numbers not accepted before and remembers
 * each accepted one for the life of the object. clearCache drops the cached contact list but keeps
 * the accepted numbers.
 */
package com.ralnerex.sdk.control;

import com.ralnerex.sdk.Client;
import com.ralnerex.sdk.DigestChunker;
import com.ralnerex.sdk.ErrorCodeException;
import com.ralnerex.sdk.PhoneType;
import com.ralnerex.sdk.TypedValue2;
import com.ralnerex.sdk.VCard;
import com.ralnerex.sdk.events2.PhoneNumberMap;
import com.ralnerex.util.Log2;
import com.ralnerex.util.Enumerations;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class PhoneContactValidator {
    private final Client client;
    private final DigestChunker contactSource;
    /**
     * Must be non-null when getValidContacts is called, and is sent with every validation request.
     */
    private String region;
    /**
     * Null until a validation succeeds; getValidContacts then returns it as is until clearCache
     * resets it.
     */
    private Vector cachedContacts;
    /**
     * Numbers the Client has accepted, keyed and valued by their text; they are never cleared, so
     * they are not sent again.
     */
    private final Hashtable validatedNumbers;

    public PhoneContactValidator(Client client, DigestChunker contactSource, String region) {
        this.client = client;
        this.contactSource = contactSource;
        this.region = region;
        this.validatedNumbers = new Hashtable();
    }

    public final Vector getValidContacts() {
        if (this.region == null) {
            throw new IllegalStateException("region not set");
        } else {
            Vector result;
            if (this.cachedContacts != null) {
                result = this.cachedContacts;
            } else {
                try {
                    // Without credentials, an ErrorCodeException yields an empty Vector that is
                    // not cached, so the next call tries again.
                    this.client.checkCredentials();
                    Vector contacts = this.contactSource.getEntries();
                    Vector validated;

                    // If validation throws or returns null, the unvalidated entries are returned
                    // and nothing is cached.
                    try {
                        validated = this.validateContacts(contacts);
                        if (validated == null) {
                            return contacts;
                        }
                    } catch (Exception ex) {
                        Log2.error("PhoneContactValidationHelper", "Problems validating numbers!", ex);
                        return contacts;
                    }

                    this.cachedContacts = validated;
                    result = validated;
                } catch (ErrorCodeException ex) {
                    Log2.debug("PhoneContactValidationHelper", "Client tries to validate phone numbers without required credentials. Ignored");
                    result = new Vector(0);
                }
            }

            return result;
        }
    }

    public final Vector getContacts() {
        return this.contactSource.getEntries();
    }

    private Vector validateContacts(Vector contacts) throws IOException {
        // An empty list is returned unchanged without calling the Client.
        if (!contacts.isEmpty()) {
            PhoneNumberMap byNumber = new PhoneNumberMap();
            PhoneNumberMap validNumbers = new PhoneNumberMap();
            Hashtable contactsFiltered = new Hashtable();

            Enumeration i = contacts.elements();
            VCard oldContact;
            while (i.hasMoreElements()) {
                oldContact = (VCard) i.nextElement();
                Vector typedValues = oldContact.getTypedValues();
                if (!typedValues.isEmpty()) {
                    Enumeration values = typedValues.elements();

                    while (values.hasMoreElements()) {
                        TypedValue2 typedValue = (TypedValue2) values.nextElement();
                        // The keys are the TypedValue2 objects, so equal values are sent once, and
                        // validateNumbers turns each into text with String.valueOf; the two maps
                        // are keyed by getValue instead.
                        contactsFiltered.put(typedValue, typedValue);
                        validNumbers.put(typedValue.getValue(), typedValue.getType());
                        // When several contacts share a number, the contact seen last wins.
                        byNumber.put(typedValue.getValue(), oldContact);
                    }
                }
            }

            i = this.validateNumbers(contactsFiltered.keys()).elements();

            Hashtable byTimestamp = new Hashtable();
            while (i.hasMoreElements()) {
                String number = String.valueOf(i.nextElement());
                oldContact = (VCard) byNumber.get(number);
                if (oldContact != null) {
                    // Contacts are grouped by timestamp: the first contact found for a timestamp
                    // is copied, and every valid number mapped to that timestamp is added to the
                    // copy.
                    String timestamp = String.valueOf(oldContact.getTimestamp());
                    VCard contact = (VCard) byTimestamp.get(timestamp);
                    if (contact == null) {
                        contact = new VCard(oldContact);
                        byTimestamp.put(timestamp, contact);
                    }

                    PhoneType type = (PhoneType) validNumbers.get(number);
                    if (type == null) {
                        // A number with no recorded type gets PhoneType.UNKNOWN.
                        type = PhoneType.UNKNOWN;
                    }

                    contact.addTypedValue(number, type);
                } else {
                    Log2.logError("PhoneContactValidationHelper", "oldContact was not found by number: " + number);
                }
            }

            Vector validContacts = new Vector(byTimestamp.size());
            Enumeration all = contacts.elements();

            // Rebuilds the list in source order. Contacts without any valid number are dropped,
            // and the same merged card appears once for each source contact sharing its timestamp.
            while (all.hasMoreElements()) {
                oldContact = (VCard) all.nextElement();
                VCard validContact = (VCard) byTimestamp.get(String.valueOf(oldContact.getTimestamp()));
                if (validContact != null) {
                    validContacts.addElement(validContact);
                }
            }

            contacts = validContacts;
        }

        return contacts;
    }

    private Vector validateNumbers(Enumeration phoneNumbers) throws IOException {
        String region = this.region;
        Vector numbers = new Vector();
        Vector result = new Vector();

        while (phoneNumbers.hasMoreElements()) {
            String strNumber = String.valueOf(phoneNumbers.nextElement());
            // Numbers accepted earlier skip the Client call.
            if (this.validatedNumbers.containsKey(strNumber)) {
                result.addElement(strNumber);
            } else {
                numbers.addElement(strNumber);
            }
        }

        if (!numbers.isEmpty()) {
            String[] numberArray = new String[numbers.size()];
            numbers.copyInto(numberArray);
            // All unchecked numbers go to the Client in one call together with the region.
            Vector validated = this.client.validatePhoneNumbers(numberArray, region);
            Enumeration e = validated.elements();

            while (e.hasMoreElements()) {
                String num = String.valueOf(e.nextElement());
                this.validatedNumbers.put(num, num);
            }

            // The result lists newly accepted numbers first, then those accepted earlier; numbers
            // the Client rejects are not remembered and are sent again next time.
            Enumerations.addAll(validated, result.elements());
            result = validated;
        }

        return result;
    }

    /**
     * Only the contact list is dropped; validatedNumbers survives, so the next getValidContacts
     * calls the Client only for numbers it has not accepted yet.
     */
    public final synchronized void clearCache() {
        this.cachedContacts = null;
    }

    public final String getRegion() {
        return this.region;
    }
}
