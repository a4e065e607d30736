package com.ralnerex.ping;

import com.ralnerex.util.Utilities;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 Base class to provide contacts in a vCardXML format.
 */
public abstract class ContactsProvider {
    /**
     * Page size used by getVCards() with no argument. A list of 450 contacts yields pages of 200,
     * 200 and 50.
     */
    public static final int DEFAULT_PAGE_SIZE = 200;

    /**
     * Stays null until the first getVCards call. It is only written by calculateDigest and is read
     * under the instance lock.
     */
    private String lastDigest;

    public ContactsProvider() {
    }

    /**
     Get the device contacts as a collection of vCard records.
     Note that this call should handle platform permission issues, like accessing recursively a folder
     */
    public abstract Vector getContacts();

    /**
     * Transforms the contact data list into an XML.
     * Only to be used by {@link VCardEnumeration} to print the chunks.
     *
     * @param contacts {@link ContactData} to be translated into xml.
     * @return a vCardXML document as a {@link String}
     */
    protected abstract String createVCardXML(final Vector contacts);

    /**
     Get the device contacts as a collection of vCard records split in pages.
     Note that this call should handle platform permission issues, like accessing recursively a folder
     If getLastDigest is called while iterating, the result will be unexpected as this might be changed if contact
     where added or removed in the phone
     @param contactsPerPage the max number of contacts per page
     @return enumeration with each element being Strings that marshall to XMLs of ContactData
     */
    public Enumeration getVCards(final int contactsPerPage) {
        // The digest is computed from this same vector before paging starts, so it describes
        // exactly the list the enumeration will send.
        final Vector contacts = getContacts();
        calculateDigest(contacts);
        return new VCardEnumeration(contacts, contactsPerPage);
    }

    /**
     Call to the whole contact list in sync.
     The host of the Enumeration shall set/reset the new digest
     @return enumeration with each element being Strings that marshall to XMLs of ContactData
     */
    public Enumeration getVCards() {
        return getVCards(DEFAULT_PAGE_SIZE);
    }

    /**
     * Throws until getVCards has run once. After that it returns the digest from the most recent
     * call.
     */
    public synchronized String getLastDigest() {
        if (lastDigest == null) {
             throw new IllegalStateException("Call getVCards before getLastDigest");
        }
        return lastDigest;
    }

    /**
     * The digest covers names, numbers and emails in list order, but not IDs or image bytes.
     * Reordering contacts changes it, while a new photo does not.
     */
    private void calculateDigest(final Vector contacts) {
        String digest = "";
        StringBuffer b = new StringBuffer();

        final int contactsSize = contacts.size();
        for (int index = 0; index < contactsSize; index++) {
            ContactData cd = (ContactData) contacts.elementAt(index);
            b.append(cd.name);
            final int numbersSize = cd.numbers.size();
            for (int phoneIndex = 0; phoneIndex < numbersSize; phoneIndex++) {
                String number = (String) cd.numbers.elementAt(phoneIndex);
                b.append(number);
            }

            final int emailsSize = cd.emails.size();
            for (int emailIndex = 0; emailIndex < emailsSize; emailIndex++) {
                String email = (String) cd.emails.elementAt(emailIndex);
                b.append(email);
            }

            // Folds the buffer into the running hash at indexes 0, 20, 40 and so on, so the buffer
            // never holds more than about 20 contacts. With 45 contacts, md5 runs after contacts
            // 0, 20 and 40, then once more below for 41 to 44.
            if (index % 20 == 0) {
                digest = Utilities.md5(digest + b.toString());
                b = new StringBuffer();
            }
        }
        // This always runs, so even an empty list yields a digest and getLastDigest stops
        // throwing.
        digest = Utilities.md5(digest + b.toString());

        // Avoid multiple threads writing concurrently.
        synchronized(this) {
            this.lastDigest = digest;
        }
    }

    /**
     * This should be used to reset a contact list.
     *
     * @return empty XML response to trigger deletion of the contacts.
     */
    public String getEmptyVCards() {
        final StringBuffer vcards = new StringBuffer();

        vcards.append("<?xml version='1.0' encoding='UTF-8' standalone='yes'?>");
        vcards.append("<vcards xmlns=\"urn:ietf:params:xml:ns:vcard-4.0\"/>");

        return vcards.toString();
    }

    /**
     Container used to hold contact information extracted from the device's
     internal database.
     */
    public static class ContactData {
        // these are phone-only data
        private long id;
        private byte[] imageBytes;

        private final String name;
        private final Vector numbers;
        private final Vector emails;

        /**
         * The name is cleaned the same way as numbers and emails. A null name is stored as an
         * empty string, so getName never returns null.
         */
        public ContactData(final String name) {
            this.name = removeInvalidChars(name);
            this.numbers = new Vector();
            this.emails = new Vector();
        }

        public String getName() {
            return this.name;
        }

        /**
         * The cleaned value is dropped when empty or when an exact match is already present, so
         * "06 12" and "0612" are both kept. Returns this so calls can be chained.
         */
        public ContactData addNumber(final String newNumber) {
            final String s = removeInvalidChars(newNumber);
            if (!Utilities.isEmpty(s) && !this.numbers.contains(s)) {
                this.numbers.addElement(s);
            }
            return this;
        }

        public ContactData addEmail(final String newEmail) {
            final String s = removeInvalidChars(newEmail);
            if (!Utilities.isEmpty(s) && !this.emails.contains(s)) {
                this.emails.addElement(s);
            }
            return this;
        }

        /**
         * Returns the internal vector itself. Elements added through it skip cleaning and the
         * duplicate check.
         */
        public Vector getNumbers() {
            return this.numbers;
        }

        public Vector getEmails() {
            return this.emails;
        }

        public long getID() {
            return this.id;
        }

        public void setID(final long id) {
            this.id = id;
        }

        public byte[] getImageBytes() {
            return this.imageBytes;
        }

        public void setImageBytes(final byte[] imageBytes) {
            this.imageBytes = imageBytes;
        }

        @Override
        public String toString() {
            return this.name;
        }

        private String removeInvalidChars(final String string) {
            String s;
            if (string == null || string.length() == 0) {
                s = "";
            } else {
                // The input length is an upper bound on the capacity because characters are only
                // ever removed.
                final StringBuffer sb = new StringBuffer(string.length());
                for (int i = 0; i < string.length(); i++) {
                    final char c = string.charAt(i);
                    // Keeps the W3C XML character ranges [#x20-#xD7FF] | [#xE000-#xFFFD];
                    // tab, line feed and carriage return are dropped as well.

                    if ((c >= '\u0020' && c <= '\uD7FF') || (c >= '\uE000' && c <= '\uFFFD')) {
                        // Surrogates D800 to DFFF fall outside both ranges, so characters beyond
                        // the Basic Multilingual Plane, such as most emoji, are removed entirely.
                        // FFFE and FFFF are removed too.
                        sb.append(c);
                    }
                }
                s = sb.toString();
            }
            return s;
        }
    }

    /**
     VCardEnumeration holds all contact data and prints them applying the established page size
     */
    protected final class VCardEnumeration implements Enumeration {
        private final ContactsProvider owner;
        final Vector contacts;
        final int pageSize;

        int amountIterated;

        public VCardEnumeration(final Vector contacts, final int pageSize) {
            // Pages are rendered by the provider that created this enumeration, through its
            // createVCardXML.
            this.owner = ContactsProvider.this;

            this.contacts = contacts;
            this.pageSize = pageSize;
        }

        @Override
        public boolean hasMoreElements() {
            // Reads the vector size on every call rather than a count stored at construction.
            return this.amountIterated < this.contacts.size();
        }

        @Override
        public Object nextElement() {
            // An empty list fails on the first call, so callers must check hasMoreElements first.
            if (this.amountIterated >= this.contacts.size()) {
                throw new NoSuchElementException();
            }

            // Takes at most pageSize contacts per call. The size check comes after adding, so a
            // pageSize of zero or less gives one contact per page.
            final Vector partialContacts = new Vector();
            while (hasMoreElements()) {
                partialContacts.addElement(this.contacts.elementAt(this.amountIterated));
                this.amountIterated++;
                if (partialContacts.size() >= this.pageSize) {
                    break;
                }
            }
            return this.owner.createVCardXML(partialContacts);
        }
    }
}
