/*
 * Builds the list of phonebook contacts that can be invited, sends invitations by SMS or Facebook,
 * and keeps a persistent JSON record of who has been invited. getContactInvitees gathers the
 * visible contacts and the user's own number, has the phonebook numbers checked by the server
 * through validateNumbers, and drops any phonebook entry that matches a known number. Numbers are
 * matched on their last six characters once spaces, dashes, dots and semicolons are removed.
 * inviteContact marks a ContactInvitee as pending, calls the client, and records successful
 * results through markContactInviteeAsInvited. That JSON record is what loadAlreadyInvitedContacts
 * reads back to set the ALREADY_INVITED flag.
 */
package com.ralnerex.ping.control;

import com.ralnerex.ping.ContactsProvider;
import com.ralnerex.ping.PingClient;
import com.ralnerex.ping.model.PingContactProperty;
import com.ralnerex.sdk.ProtocolException;
import com.ralnerex.sdk.io.PersistenceHelper;
import com.ralnerex.sdk.io.PersistenceHelperFactory;
import com.ralnerex.sdk.model.Contact;
import com.ralnerex.util.Log;
import com.ralnerex.util.Utilities;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;

public class InvitationControl {

    /**
     * Length of the number suffix used to match numbers; loadAlreadyInvitedContacts uses it, while
     * getLastDigits checks it but takes its substring with a literal 6, so the two must change
     * together.
     */
    private static final int   AMOUNT_OF_DIGITS_TOCOMPARE = 6;

    /**
     * Record name for the JSON document of invitations; loadJSONData and saveJSONData both use it.
     */
    private static final String STORAGE_NAME = "invitedcontacts";
    private static final String TAG          = "InvitationControl";

    private final ContactsProvider contactsProvider;
    protected final PingClient client;

    private String region;

    private final PersistenceHelper persistenceHelper;

    /**
     * Validated phonebook data kept between calls to getContactInvitees; null means the next call
     * reads the provider and validates again.
     */
    private Vector cachedContactData;

    /**
     * Rejects a null client or provider; region is not checked and is passed as is to the server's
     * number validation.
     */
    public InvitationControl(final PingClient client, final ContactsProvider contactsProvider, String region) {
        if (client == null || contactsProvider == null) {
            throw new IllegalArgumentException("Client or ContactsProvider cannot be null");
        }

        this.persistenceHelper = PersistenceHelperFactory.getPersistanceHelper();

        this.client = client;
        this.contactsProvider = contactsProvider;
        this.region = region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    /**
     * The three pending-invite methods lock on the invitee itself, so reads and writes of this
     * flag are serialized per invitee; an unset flag reads as false.
     */
    public boolean isPendingInvite(ContactInvitee ci) {
        synchronized (ci) {
            return Boolean.TRUE.equals(ci.getProperty(ContactInvitee.Property.INVITATION_PENDING));
        }
    }

    public void setPendingInvite(ContactInvitee ci) {
        synchronized (ci) {
            ci.setProperty(ContactInvitee.Property.INVITATION_PENDING, Boolean.TRUE);
        }
    }

    public void removePendingInvite(ContactInvitee ci) {
        synchronized (ci) {
            // Passing null makes setProperty remove the key rather than store a null.
            ci.setProperty(ContactInvitee.Property.INVITATION_PENDING, null);
        }
    }

    /**
     * Forces the next getContactInvitees call to read the phonebook and validate it again.
     */
    public synchronized void clearCache() {
        this.cachedContactData = null;
    }

    /**
     * Returns a fresh enumeration of invitees, one per phonebook contact that has a number and
     * matches neither the user nor a visible contact. It is synchronized with clearCache so the
     * cache is not replaced halfway through a listing.
     */
    public synchronized Enumeration getContactInvitees() {
        // Getting the list of current contacts
        final PingContactControl contactControl = (PingContactControl) client.getContactControl();
        Vector contacts = contactControl.getVisibleContacts();
        Hashtable existingContactNumbers = new Hashtable();

        // Obviously exclude self from invitation options!
        final String usersOwnNumber = client.getClientSession().getProperty("telephoneNumber");
        // getLastDigits returns null for a missing or too-short own number, and then nothing is
        // added for the user.
        String lastDigits = getLastDigits(usersOwnNumber);
        if (lastDigits != null) {
            // The table maps each suffix to itself because isNumberListedIn tests values with
            // contains.
            existingContactNumbers.put(lastDigits, lastDigits);
        }

        // Preparing the list of existing contact numbers
        Enumeration e = contacts.elements();
        while (e.hasMoreElements()) {
            Contact c = (Contact) e.nextElement();
            String number = (String) c.getProperty(PingContactProperty.PHONE_NUMBER);
            lastDigits = getLastDigits(number);

            if (lastDigits != null) {
                existingContactNumbers.put(lastDigits, lastDigits);
            }
        }

        // Suffixes of numbers already sent SMS invitations, read from storage on every call, so
        // the flag reflects invites made since the cache was filled.
        Hashtable alreadyInvitedNumbers = loadAlreadyInvitedContacts();

        // Let's get the phonebook data and compare with the existing contacts
        Vector contactData = null;
        if (cachedContactData != null) {
            contactData = cachedContactData;
        } else {
            Vector untouchedPhonebookData = contactsProvider.getContacts();
            try {
                // Failure leaves the cache empty, so a null result or an exception falls back to
                // raw phonebook data for this call only and validation runs again on the next
                // call.
                contactData = validateNumbers(untouchedPhonebookData);

                // Use untouched phonebook data if validation process failed.
                if (contactData == null) {
                    contactData = untouchedPhonebookData;
                } else {
                    // Only validated contacts are cached.
                    cachedContactData = contactData;
                }
            } catch (Exception e1) {
                Log.e(TAG,
                        "Problems validating numbers!",
                        e1);
                contactData = untouchedPhonebookData;
            }
        }

        Vector contactInvitees = new Vector();
        Enumeration e1 = contactData.elements();
        while (e1.hasMoreElements()) {
            ContactsProvider.ContactData cd = (ContactsProvider.ContactData) e1.nextElement();
            // Null numbers stay null in the cleaned list, so the list is empty only when the
            // contact has no numbers at all.
            Vector currContactNumbers = getNumbersListWithoutSpecialCharacters(cd.getNumbers());

            // Skip contacts without any valid number or already added as ping contacts.
            if (currContactNumbers.isEmpty() || isNumberListedIn(existingContactNumbers, currContactNumbers)) {
                continue;
            }

            ContactInvitee ci = new ContactInvitee();
            ci.setProperty(ContactInvitee.Property.DISPLAY_NAME, cd.getName());
            ci.setProperty(ContactInvitee.Property.PHONE_NUMBERS, currContactNumbers);
            ci.setProperty(ContactInvitee.Property.ALREADY_INVITED, isNumberListedIn(alreadyInvitedNumbers,
                                                                                     currContactNumbers) ? Boolean.TRUE
                                                                                                        : Boolean.FALSE);
            // Wrapped in a Long because the properties Hashtable only holds objects.
            ci.setProperty(ContactInvitee.Property.CONTACT_ID, new Long(cd.getID()));

            contactInvitees.addElement(ci);
        }

        return contactInvitees.elements();
    }

    /**
     * Calls server to validate numbers and return them in a valid format
     *
     * @param contactData node to be validated
     * @return new vector of contacts with validated phone numbers
     * @throws ProtocolException
     */
    private Vector validateNumbers(Vector contactData) throws ProtocolException, IOException {
        Hashtable oldContactMap = new Hashtable();
        Hashtable contactsToBeValidated = new Hashtable();

        // mapping old contacts to check after validation
        Enumeration e = contactData.elements();
        while (e.hasMoreElements()) {
            ContactsProvider.ContactData cd = (ContactsProvider.ContactData) e.nextElement();

            Vector currContactNumbers = getNumbersListWithoutSpecialCharacters(cd.getNumbers());

            // Skip contacts without any number.
            if (currContactNumbers.isEmpty()) {
                continue;
            }

            // adding all phone numbers to be validated
            Enumeration numberEnum = currContactNumbers.elements();
            while (numberEnum.hasMoreElements()) {
                String number = (String) numberEnum.nextElement();
                // Keys deduplicate numbers shared by several contacts, so each one is sent once.
                contactsToBeValidated.put(number, number);

                String numberLastDigits = getLastDigits(number);
                if (numberLastDigits != null) {
                    // When two contacts share a suffix, the contact read later replaces the
                    // earlier one in this map.
                    oldContactMap.put(numberLastDigits, cd);
                }
            }
        }
        // sending to backend for validation
        Vector validatedNumbers = performPhoneNumbersValidation(contactsToBeValidated.keys());

        Hashtable newContactMap = new Hashtable();
        for (int i = 0; i < validatedNumbers.size(); i++) {
            String number = (String) validatedNumbers.elementAt(i);
            String lastDigits = getLastDigits(number);
            ContactsProvider.ContactData oldContact = (ContactsProvider.ContactData) oldContactMap.get(lastDigits);

            String contactId = String.valueOf(oldContact.getID());
            // New contacts are keyed by the string form of the old ID, so several returned numbers
            // of one contact merge into one ContactData.
            ContactsProvider.ContactData currentContactData = (ContactsProvider.ContactData) newContactMap.get(contactId);

            if (currentContactData == null) {
                currentContactData = new ContactsProvider.ContactData(oldContact.getName());
                currentContactData.setID(oldContact.getID());
                newContactMap.put(contactId, currentContactData);
            }

            currentContactData.addNumber(number);
        }

        Vector newContactData = new Vector();
        e = newContactMap.keys();
        while (e.hasMoreElements()) {
            newContactData.addElement(newContactMap.get(e.nextElement()));
        }

        return newContactData;
    }

    /**
     * Asks the client to validate the given phone numbers for the current region
     */
    private Vector performPhoneNumbersValidation(Enumeration keys) throws ProtocolException, IOException {
        // The region is read once, so a setRegion call during the request does not affect it.
        String defaultRegion = region;

        Vector phoneNumberVector = new Vector();
        while (keys.hasMoreElements()) {
            phoneNumberVector.addElement(keys.nextElement());
        }
        String[] phoneNumberList = new String[phoneNumberVector.size()];
        phoneNumberVector.copyInto(phoneNumberList);

        return client.validatePhoneNumbers(phoneNumberList, defaultRegion);
    }

    /**
     * Returns a new Vector of the same size and order, with each entry passed through
     * removeSpecialCharacters.
     */
    static Vector getNumbersListWithoutSpecialCharacters(Vector numbers) {
        Vector newList = new Vector();
        for (int i = 0; i < numbers.size(); i++) {
            newList.addElement(removeSpecialCharacters((String) numbers.elementAt(i)));

        }
        return newList;
    }

    /**
     * Removes only spaces, dashes, dots and semicolons; a leading plus and parentheses are kept,
     * and null gives null.
     */
    static String removeSpecialCharacters(String number) {
        String numberTemp = null;
        if (number != null) {
            numberTemp = Utilities.replaceAll(number, " ", "");
            numberTemp = Utilities.replaceAll(numberTemp, "-", "");
            numberTemp = Utilities.replaceAll(numberTemp, ".", "");
            numberTemp = Utilities.replaceAll(numberTemp, ";", "");
        }
        return numberTemp;
    }

    /**
     * For example, "+1 555-123-4567" cleans to "+15551234567" and yields "234567", while "12-34"
     * cleans to "1234", which is shorter than six, so the result is null.
     */
    static String getLastDigits(String number) {
        String numberTemp = removeSpecialCharacters(number);
        return (numberTemp != null && numberTemp.length() >= AMOUNT_OF_DIGITS_TOCOMPARE) ? numberTemp.substring(
                numberTemp.length() - 6)
                                                                                        : null;
    }

    /**
     * True as soon as any non-null number's suffix is among the table's values; the callers store
     * each suffix as both key and value, so contains gives the same answer as a key lookup.
     */
    protected boolean isNumberListedIn(Hashtable numbersSet, Vector numbers) {
        Enumeration e = numbers.elements();
        while (e.hasMoreElements()) {
            String number = (String) e.nextElement();

            if (number == null) {
                continue;
            }

            String lastDigits = getLastDigits(number);
            if (lastDigits != null && numbersSet.contains(lastDigits)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Wraps a single number in a new invitee with only PHONE_NUMBERS set and invites it by SMS,
     * then returns the invitee so the caller can read ALREADY_INVITED.
     */
    public ContactInvitee inviteContact(final String phoneNumber) throws ProtocolException {
        final ContactInvitee ci = new ContactInvitee();
        Vector numbers = new Vector();
        numbers.addElement(phoneNumber);
        ci.setProperty(ContactInvitee.Property.PHONE_NUMBERS, numbers);

        inviteContact(ci);

        return ci;
    }

    /**
     * Runs the SMS invite and then the Facebook invite, and the pending flag is set for the whole
     * run. When a Facebook ID is present, the SMS step leaves the flag set after it ends normally
     * or with an IOException, and the Facebook step's finally clears it.
     */
    public void inviteContact(final ContactInvitee ci) throws ProtocolException {
        if (ci == null) {
            throw new IllegalArgumentException("A ContactInvitee must be provided!");
        }

        setPendingInvite(ci);

        final Vector contactNumbersVector = (Vector) ci.getProperty(ContactInvitee.Property.PHONE_NUMBERS);
        if (contactNumbersVector != null) {
            String[] contactNumbers = new String[contactNumbersVector.size()];
            contactNumbersVector.copyInto(contactNumbers);

            // Stays true only when an exception other than IOException, such as ProtocolException,
            // escapes the SMS call, and then the finally clears the pending flag before the
            // exception reaches the caller.
            boolean propagating = true;
            try {
                final String[] invitationResults = client.inviteContactBySMS(contactNumbers);
                // Records the server's returned strings, not the numbers that were sent; a null or
                // empty result records nothing.
                markContactInviteeAsInvited(ci,
                                            InvitationType.PHONEBOOK,
                                            invitationResults);
                propagating = false;
            } catch (IOException e) {
                propagating = false;
                Log.e(TAG,
                        "Problem inviting contact: " + ci,
                        e);
            } finally {
                if (propagating || ci.getProperty(ContactInvitee.Property.FACEBOOK_ID) == null) {
                    removePendingInvite(ci);
                }
            }
        }

        // Reached after the SMS step unless an exception was propagated from it.
        final String contactFaceboookId = (String) ci.getProperty(ContactInvitee.Property.FACEBOOK_ID);
        if (contactFaceboookId != null) {
            try {
                final boolean invitationResults = ((PingAccountControl) client.getAccountControl()).inviteContactByFacebook(contactFaceboookId);

                // Only a true result is recorded; false leaves ALREADY_INVITED unchanged but still
                // clears pending.
                if (invitationResults) {
                    markContactInviteeAsInvited(ci,
                                                InvitationType.FACEBOOK,
                                                contactFaceboookId);
                }
            } catch (IOException e) {
                Log.e(TAG,
                        "Problem inviting facebook contact: " + ci,
                        e);
            } finally {
                removePendingInvite(ci);
            }
        }
    }

    /**
     * Appends the value, or each element of an array value, to the JSON array stored under
     * type.name(), saves the whole document and sets ALREADY_INVITED. A null value or an empty
     * array does nothing. Entries are not deduplicated, so inviting the same number twice stores
     * it twice.
     */
    public void markContactInviteeAsInvited(final ContactInvitee contactInvitee,
                                            final InvitationType type,
                                            final Object value) {
        Object[] arrayValue = null;
        if (value instanceof Object[]) {
            arrayValue = (Object[]) value;
        }

        if (value != null && (arrayValue == null || arrayValue.length > 0)) {
            // Checking which contacts have been already invited
            JSONObject jsonData = null;
            try {
                jsonData = loadJSONData();
                if (jsonData == null) {
                    jsonData = new JSONObject();
                }
            } catch (JSONException error) {
                Log.d(TAG,
                        "Error loading data from invited contacts: " + error.getMessage());
                if (jsonData == null) {
                    jsonData = new JSONObject();
                }
            } finally {
                // Finally, making it safe.
                if (jsonData == null) {
                    jsonData = new JSONObject();
                }
            }

            JSONArray jsonArray = null;
            try {
                jsonArray = jsonData.getJSONArray(type.name());
            } catch (JSONException e) {
                jsonArray = new JSONArray();
            }

            if (arrayValue != null) {
                final int jsonArrayLength = arrayValue.length;
                for (int j = 0; j < jsonArrayLength; j++) {
                    jsonArray.put(arrayValue[j]);
                }
            } else {
                jsonArray.put(value);
            }

            try {
                jsonData.put(type.name(),
                             jsonArray);

            } catch (JSONException e) {
                Log.e(TAG,
                        "Problem inviting contact: " + contactInvitee,
                        e);
            }

            // Saved even when the put above failed, and the invitee is still flagged as invited.
            saveJSONData(jsonData);

            contactInvitee.setProperty(ContactInvitee.Property.ALREADY_INVITED,
                                       Boolean.TRUE);
        }
    }

    /**
     * Reads the "number" array and returns its six-character suffixes mapped to themselves, for
     * comparison with getLastDigits results. With no record, or no "number" key (which throws
     * JSONException and is logged), the table is empty.
     */
    protected Hashtable loadAlreadyInvitedContacts() {
        final Hashtable invitedContacts = new Hashtable();

        try {
            JSONObject json = loadJSONData();
            if (json != null) {
                JSONArray numbers = json.getJSONArray(InvitationType.PHONEBOOK.name());
                for (int i = 0; i < numbers.length(); i++) {

                    String number = numbers.getString(i);
                    // Keeps only the last six characters so stored entries compare with
                    // getLastDigits results.
                    // Entries shorter than six characters are skipped.
                    if (number.length() >= AMOUNT_OF_DIGITS_TOCOMPARE) {
                        number = number.substring(number.length() - AMOUNT_OF_DIGITS_TOCOMPARE);

                        invitedContacts.put(number, number);
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(TAG,
                    e.toString(),
                    e);
        }
        return invitedContacts;
    }

    /**
     * Like loadAlreadyInvitedContacts but keeps each stored string whole, for keys such as
     * "facebookId" whose values are not phone numbers.
     */
    protected Hashtable loadAlreadyInvitedByPropertyName(final String propertyName) {
        final Hashtable invitedContacts = new Hashtable();

        try {
            JSONObject json = loadJSONData();
            if (json != null) {
                JSONArray propertyValues = json.getJSONArray(propertyName);
                for (int i = 0; i < propertyValues.length(); i++) {

                    String item =  propertyValues.getString(i);

                    invitedContacts.put(item, item);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG,
                    e.toString(),
                    e);
        }

        Log.d(TAG,
                "loadAlreadyInvitedByPropertyName(" + propertyName + ") :: " + invitedContacts);
        return invitedContacts;
    }

    /**
     * Returns null when nothing is stored; stored bytes that are not a valid JSON object raise
     * JSONException from the constructor.
     */
    private JSONObject loadJSONData() throws JSONException {
        final byte[] data = persistenceHelper.load(STORAGE_NAME);
        return data != null ? new JSONObject(Utilities.fromUTF8(data))
                           : null;
    }

    /**
     * Writes the whole document again each time: the old record is deleted first and the new bytes
     * are saved under the same name.
     */
    private void saveJSONData(final JSONObject jsonData) {
        // Saving on storage
        Log.d(TAG,
                "Saving jsonData --> " + jsonData);
        final String jsonString = jsonData.toString();
        byte[] jsonBytes;
        try {
            jsonBytes = jsonString.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e1) {
            // Falls back to the platform default charset only if UTF-8 is reported unsupported.
            jsonBytes = jsonString.getBytes();
        }
        persistenceHelper.delete(STORAGE_NAME);
        persistenceHelper.save(STORAGE_NAME,
                               jsonBytes);
    }

    /**
     * Enum-style type whose name() is the JSON key its invited values are stored under, so
     * renaming "number" or "facebookId" would stop existing records from being read.
     */
    public static class InvitationType implements com.ralnerex.util.Enum {

        /**
         * Declared before the constants so the counter starts at 0 when they are built, which
         * gives PHONEBOOK ordinal 0 and FACEBOOK ordinal 1.
         */
        private static int nextOrdinal = 0;

        public final static InvitationType PHONEBOOK   = new InvitationType("number");
        public final static InvitationType FACEBOOK    = new InvitationType("facebookId");

        private final static InvitationType[] PRIVATE_VALUES = {
            PHONEBOOK,
            FACEBOOK
        };

        private final int ordinal = nextOrdinal++;

        private final String name;

        private InvitationType(final String name) {
            this.name = name;
        }

        public static Enumeration elements() {
            return Utilities.elements(PRIVATE_VALUES);
        }

        /**
         * Maps an ordinal back to its constant by index into PRIVATE_VALUES, so the array order
         * must match declaration order; any code outside 0..1 throws.
         */
        public static InvitationType valueOf(final int code) {
            if (code < 0 || code >= PRIVATE_VALUES.length) {
                throw new IllegalArgumentException("Unexpected code: " + code);
            }

            return PRIVATE_VALUES[code];
        }

        public String name() {
            return name;
        }

        public String toString() {
            return name;
        }

        public int ordinal() {
            return ordinal;
        }
    }

    /**
     * Property bag for one invitable contact; a null value removes the key, so the Hashtable never
     * holds nulls.
     */
    public static class ContactInvitee {

        private final Hashtable properties = new Hashtable();

        public void setProperty(final Property property,
                                final Object value) {
            if (property == null) {
                throw new IllegalArgumentException("UninvitedContact property cannot be null");
            }

            if (value != null) {
                properties.put(property,
                               value);
            } else {
                properties.remove(property);
            }
        }

        public Object getProperty(final Property property) {
            return properties.get(property);
        }

        /**
         * An unset property gives the string "null" through String.valueOf.
         */
        public String getPropertyAsString(final Property property) {
            return String.valueOf(properties.get(property));
        }

        /**
         * Hash and equality follow the current property contents, so two invitees with equal
         * properties are equal, and setting a property changes the hash.
         */
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((properties == null) ? 0
                                                          : properties.hashCode());
            return result;
        }

        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }

            if (obj == null) {
                return false;
            }

            if (getClass() != obj.getClass()) {
                return false;
            }

            final ContactInvitee other = (ContactInvitee) obj;
            if (properties == null) {
                if (other.properties != null) {
                    return false;
                }
            } else if (!properties.equals(other.properties)) {
                return false;
            }

            return true;
        }

        public String toString() {
            return "ContactInvitee [properties=" + properties + "]";
        }

        /**
         * Enum-style keys for ContactInvitee; ordinals 0 to 6 follow declaration order through the
         * static counter declared before them.
         */
        public static class Property implements com.ralnerex.util.Enum {

            private static int nextOrdinal = 0;

            public final static Property DISPLAY_NAME       = new Property("DISPLAY_NAME");
            public final static Property PHONE_NUMBERS      = new Property("PHONE_NUMBERS");
            public final static Property ALREADY_INVITED    = new Property("ALREADY_INVITED");
            public final static Property DISPLAY_PICTURE    = new Property("DISPLAY_PICTURE");
            public final static Property CONTACT_ID         = new Property("CONTACT_ID");
            public final static Property FACEBOOK_ID        = new Property("FACEBOOK_ID");
            public final static Property INVITATION_PENDING = new Property("INVITATION_PENDING");

            private final static Property[] PRIVATE_VALUES = {
                    DISPLAY_NAME,
                    PHONE_NUMBERS,
                    ALREADY_INVITED,
                    DISPLAY_PICTURE,
                    CONTACT_ID,
                    FACEBOOK_ID,
                    INVITATION_PENDING
            };

            private final int ordinal = nextOrdinal++;

            private final String name;

            private Property(final String name) {
                this.name = name;
            }

            public static Enumeration elements() {
                return Utilities.elements(PRIVATE_VALUES);
            }

            public String name() {
                return name;
            }

            public String toString() {
                return name;
            }

            public int ordinal() {
                return ordinal;
            }
        }

        /**
         * True only when ALREADY_INVITED holds Boolean.TRUE, which getContactInvitees sets from
         * stored SMS invites and markContactInviteeAsInvited sets after a save.
         */
        public boolean isInvited() {
            // An unset flag counts as not invited
            return Boolean.TRUE.equals(getProperty(ContactInvitee.Property.ALREADY_INVITED));
        }
    }
}
