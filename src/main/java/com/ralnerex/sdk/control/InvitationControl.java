/*
 * Tracks the phone contacts that can be invited, the user's selection among them with per-invitee
 * SMS badges, and the free SMS credit count, and sends invitations through REST endpoints.
 * loadContacts rebuilds the invitees from the phone number validator, skipping contacts whose
 * numbers the network contact index already knows and reusing invitee objects by id; the selection
 * methods accept only those registered instances. The invitees list, the by-id map and selectedIds
 * must stay in step and change under this object's monitor. sendSms posts the numbers, lowers the
 * credit count and marks succeeded invitees as invited.
 */
package com.ralnerex.sdk.control;

import android.content.Context;

import com.ralnerex.sdk.Client;
import com.ralnerex.sdk.ClientSession;
import com.ralnerex.sdk.DigestChunker;
import com.ralnerex.sdk.ProtocolException2;
import com.ralnerex.sdk.TypedValue2;
import com.ralnerex.sdk.VCard;
import com.ralnerex.sdk.control.InvitationControl.ContactInvitee.BadgeType;
import com.ralnerex.sdk.events.InvitationResult;
import com.ralnerex.sdk.events.IntValue;
import com.ralnerex.sdk.events2.BusProvider;
import com.ralnerex.sdk.events2.PhoneNumberMap;
import com.ralnerex.sdk.model.ContactEntity;
import com.ralnerex.sdk.model.ContactIdType;
import com.ralnerex.sdk.model.ExtendedContactProperty;
import com.ralnerex.sdk.network.ApiEndpoint;
import com.ralnerex.sdk.network.ApiEndpointBuilder;
import com.ralnerex.sdk.network.PropertiesResult;
import com.ralnerex.sdk.network.RestServiceCaller;
import com.ralnerex.sdk.network.RestfulResult;
import com.ralnerex.util.Log2;
import com.ralnerex.util.StringUtils;
import com.ralnerex.util.TaskExecutor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Manages the selection of contacts to invite and sends SMS invitations to them.
 */
public class InvitationControl {

    static final String TAG = InvitationControl.class.getSimpleName();

    static final ApiEndpoint CLIENT_SMS_REQUEST = new ApiEndpointBuilder(
            "invite/client-sms.json", "ralnerex.restfulservices.url", "POST")
            .setApiVersion("11").build();

    static final ApiEndpoint SMS_CREDIT_REQUEST = new ApiEndpointBuilder(
            "invite/sms-credit.json", "ralnerex.restfulservices.url", "GET")
            .setApiVersion("37").setCacheOptions(true, false).build();

    static final ApiEndpoint SMS_REQUEST = new ApiEndpointBuilder(
            "invite/sms.json", "ralnerex.restfulservices.url", "POST")
            .setApiVersion("37").setCacheOptions(true, false).build();

    /**
     * Ids of selected invitees in selection order, guarded by this object's monitor; because this
     * is a list, uniqueness depends on selectInvitee checking contains, and after loadContacts
     * every id is a key of inviteesById.
     */
    private final List<String> selectedIds = new ArrayList<String>();

    private final PhoneContactValidator contactsProvider;

    /**
     * Live list handed out by getInvitees and loadContacts; it is cleared and refilled in place,
     * so holders see each reload, and iteration from outside must synchronize on the list itself.
     */
    private final List<ContactInvitee> invitees = Collections.synchronizedList(new ArrayList<ContactInvitee>());

    /**
     * The same invitee objects keyed by contact id; getInvitee reads it without this object's
     * monitor.
     */
    private final ConcurrentMap<String, ContactInvitee> inviteesById = new ConcurrentHashMap<String, ContactInvitee>();

    /**
     * Volatile because it is written and read on different threads; sendSms lowers it and
     * selection uses it to hand out FreeSms badges.
     */
    volatile int freeSmsCount;
    // determines whether freeSmsCount field represents actual count or should be treated as out-dated
    volatile boolean smsCreditsLoaded;
    protected final Client client;

    /**
     * Fetches the credit count for the session's telephone number; on an ok result it stores the
     * count, sets smsCreditsLoaded, recomputes badges and posts an IntValue. With no stored number
     * no request is made, and a non-ok result or an IO or protocol error is only logged, leaving
     * smsCreditsLoaded unchanged, so a false flag lets ensureSmsCredits ask again.
     */
    static void requestSmsCredits(InvitationControl control) {
        control.client.getSession();
        String phoneNumber = ClientSession.getValue("telephoneNumber");
        if (StringUtils.isNotEmpty(phoneNumber)) {
            Map<String, String> params = new HashMap<String, String>(1);
            params.put("telephoneNumber", phoneNumber);
            try {
                RestfulResult r = RestServiceCaller.getInstance().callService4(SMS_CREDIT_REQUEST, params);
                if (r.isOk()) {
                    control.freeSmsCount = Integer.parseInt(r.getValue("smsCredits"));
                    control.smsCreditsLoaded = true;
                    // Runs after the count is stored so that the badges reflect the new budget.
                    control.updateBadges();
                    BusProvider.post(new IntValue(control.freeSmsCount));
                }
            } catch (IOException e) {
                Log2.error(TAG, "Request free sms failed", e);
            } catch (ProtocolException2 e) {
                Log2.error(TAG, "Request free sms failed", e);
            }
        }
    }

    /**
     * Asks the server to send invitations to the numbers joined by commas, e.g. ["111", "222"]
     * becomes "111,222"; a null or empty list throws IllegalArgumentException before any request,
     * errors propagate, and the response is not inspected.
     */
    static void requestClientSms(InvitationControl control, List<String> phoneNumbers)
            throws IOException, ProtocolException2 {
        if (phoneNumbers == null || phoneNumbers.size() == 0) {
            throw new IllegalArgumentException("Contact numbers should not be empty");
        }
        Hashtable<String, String> params = new Hashtable<String, String>();
        control.client.getSession();
        String phoneNumber = ClientSession.getValue("telephoneNumber");
        // Hashtable rejects null values, so the sender's number is put only when present.
        if (phoneNumber != null) {
            params.put("telephoneNumber", phoneNumber);
        }
        params.put("inviteeTelephoneNumbers", StringUtils.join(',', phoneNumbers));
        RestServiceCaller.getInstance().callService4(CLIENT_SMS_REQUEST, params);
    }

    // the flag is ignored, invitees are always marked as invited
    static void markSentInvitees(InvitationControl control, ContactInvitee[] invitees, boolean invited) {
        markInvited(invitees, true);
    }

    public InvitationControl(Client client, DigestChunker chunker, String personalizedMessage) {
        if (client == null || chunker == null) {
            throw new IllegalArgumentException("Client or ContactsProvider cannot be null");
        }
        this.client = client;
        contactsProvider = client.getNetworkController().createPhoneNumberValidator(chunker, personalizedMessage);
    }

    /**
     * Sets the invited flag to the given value but always sets the Invited badge; a null array or
     * element throws NullPointerException, and an empty array does nothing.
     */
    static void markInvited(ContactInvitee[] invitees, boolean invited) {
        for (ContactInvitee i : invitees) {
            i.setAlreadyInvited(invited);
            i.setBadgeType(BadgeType.Invited);
        }
    }

    /**
     * Resets control's state, discarding user's choice of contacts.
     */
    public final synchronized void reset() {
        // Only already-invited invitees survive, with their selection and user-chosen number
        // cleared and the Invited badge restored; selectedIds is emptied. Survivors come back
        // through a HashMap, so their order follows its iteration rather than the sort, and
        // duplicate ids collapse into one.
        selectedIds.clear();
        Map<String, ContactInvitee> remainingInvitees = new HashMap<String, ContactInvitee>();
        for (ContactInvitee i : invitees) {
            if (i.isAlreadyInvited()) {
                i.setSelected(false);
                i.setUserDefinedPhoneNumber(null);
                i.setBadgeType(BadgeType.Invited);
                remainingInvitees.put(i.getContactId(), i);
            }
        }
        invitees.clear();
        inviteesById.clear();
        // preserve "Invited" badges
        invitees.addAll(remainingInvitees.values());
        inviteesById.putAll(remainingInvitees);
    }

    final void updateBadges() {
        // update badges: all selected invitees first get free SMS badge until budget is exhausted
        final ContactInvitee[] invitees = getSelectedInvitees();
        // With 2 credits and selection [a, b, c], i runs 2, 1, 0, so a and b get FreeSms and c
        // gets NormalSms; zero or fewer credits give NormalSms to all, in selection order.
        int i = freeSmsCount;
        for (ContactInvitee invitee : invitees) {
            invitee.setBadgeType(i > 0 ? BadgeType.FreeSms : BadgeType.NormalSms);
            i--;
        }
    }

    /**
     * Returns the live list, not a copy.
     */
    public final List<ContactInvitee> getInvitees() {
        return invitees;
    }

    public final List<ContactInvitee> loadContacts() {
        // Contacts come from the validated set when a region is set and from all contacts
        // otherwise; the new collections are built without the monitor and swapped in under it,
        // and the return value is the same live list as before.
        final PhoneNumberMap existingNumbers = client.getNetworkController().buildContactIndex();
        final Vector<VCard> dirtyList = contactsProvider.getRegion() != null
                ? contactsProvider.getValidContacts()
                : contactsProvider.getContacts();

        // Snapshot used to reuse existing invitee objects by id, so that selections and references
        // held by callers survive a reload.
        final Map<String, ContactInvitee> oldInviteesById = new HashMap<String, ContactInvitee>(inviteesById);
        final List<ContactInvitee> newInvitees = Collections.synchronizedList(new ArrayList<ContactInvitee>(invitees.size()));
        final ConcurrentMap<String, ContactInvitee> newInviteesById = new ConcurrentHashMap<String, ContactInvitee>(inviteesById.size());
        final Set<String> toResetSelection = new HashSet<String>(this.selectedIds.size());
        for (VCard c : dirtyList) {
            final Vector<TypedValue2> numbers = c.getTypedValues();
            // contact is invalid, skip
            if (numbers.isEmpty()) continue;
            // exclude contacts whose phone numbers are already known
            if (existingNumbers.containsAny(numbers.elements())) continue;
            // The contact's timestamp is both the invitee id and PHONE_CONTACT_ID.
            final String id = String.valueOf(c.getTimestamp());
            ContactInvitee i = oldInviteesById.get(id);
            if (i == null) {
                i = new ContactInvitee(ContactIdType.NUMBER);
            }
            i.setProperty(InviteeField.PHONE_CONTACT_ID, c.getTimestamp());
            i.setProperty(InviteeField.DISPLAY_NAME, c.getName());
            i.setProperty(InviteeField.PHONE_NUMBERS, numbers);
            final Vector<TypedValue2> uniqueNumbers = c.getValues();
            // Left unwritten when null, so a reused invitee keeps the value from an earlier load.
            if (uniqueNumbers != null) {
                i.setProperty(InviteeField.ORIGINAL_PHONE_NUMBERS, uniqueNumbers);
            }

            final String userNumber = i.getUserDefinedPhoneNumber();
            // A user-chosen number missing from the new numbers, e.g. "555" when only "777" is
            // listed, clears the choice and selection and queues the id for removal from
            // selectedIds.
            if (StringUtils.isNotEmpty(userNumber)) {
                boolean foundUserNumber = false;
                for (TypedValue2 v : numbers) {
                    if (userNumber.equals(v.getValue())) {
                        foundUserNumber = true;
                        break;
                    }
                }
                if (!foundUserNumber) {
                    i.setUserDefinedPhoneNumber(null);
                    i.setSelected(false);
                    toResetSelection.add(id);
                }
            }
            newInvitees.add(i);
            newInviteesById.put(id, i);
        }
        oldInviteesById.clear();
        Collections.sort(newInvitees, new InvitationComparator(this));
        // Swapped under the monitor so the synchronized selection methods never see half-filled
        // collections.
        synchronized (this) {
            invitees.clear();
            inviteesById.clear();
            invitees.addAll(newInvitees);
            inviteesById.putAll(newInviteesById);
            // removeAll drops ids whose chosen number vanished; removeStaleSelections then drops
            // ids whose contact is gone, using the iterator's remove to avoid
            // ConcurrentModificationException.
            selectedIds.removeAll(toResetSelection);
            removeStaleSelections();
        }
        return invitees;
    }

    private void removeStaleSelections() {
        final Iterator<String> iterator = selectedIds.iterator();
        while (iterator.hasNext()) {
            final String id = iterator.next();
            if (getInvitee(id) == null) {
                iterator.remove();
            }
        }
    }

    /**
     * Marks invitee as selected for sending sms to.
     *
     * @param contact an invitee to be added to selection
     * @see #selectAll()
     */
    public final synchronized void selectInvitee(ContactInvitee contact) {
        // The invitee must be registered and be the very instance stored for its id, else
        // IllegalArgumentException is thrown; an already selected id keeps its badge and nothing
        // changes.
        checkNotNull(contact);
        final String id = contact.getContactId();
        final ContactInvitee i = requireInvitee(id);
        checkSameInstance(i, contact);
        if (selectedIds.contains(id)) {
            return;
        }
        // a free badge is only given while free sms credits remain for the current selection
        boolean canAssignFreeBadge = freeSmsCount - getSelectedCount() > 0;
        i.setBadgeType(canAssignFreeBadge ? BadgeType.FreeSms : BadgeType.NormalSms);
        i.setSelected(true);
        selectedIds.add(id);
    }

    /**
     * Deselects invitee. If invitee was not in user's selection, does nothing.
     *
     * @param contact a contact invitee to be removed from selection
     * @see #deselectAll()
     * @see #deselectInvitees(ContactInvitee[])
     */
    public final synchronized void deselectInvitee(ContactInvitee contact) {
        // An unregistered id or a different instance throws IllegalArgumentException even when the
        // invitee is not selected.
        checkNotNull(contact);
        final String id = contact.getContactId();
        final ContactInvitee i = requireInvitee(id);
        checkSameInstance(i, contact);
        if (selectedIds.contains(id)) {
            // this will automatically reassign some free sms badges to remaining selected invitees
            selectedIds.remove(id);
            contact.setUserDefinedPhoneNumber(null);
            contact.setSelected(false);
            // Reset first, then recompute the rest: with 2 credits and [a, b, c] as FreeSms,
            // FreeSms, NormalSms, deselecting a leaves b and c both FreeSms.
            resetBadge(contact);
            updateBadges();
        }
    }

    /**
     * Marks all the invitees as valid for sms invitation.
     *
     * @see #deselectAll()
     */
    public final synchronized void selectAll() {
        // Clearing first makes selectInvitee re-add each invitee instead of returning early, so
        // the first freeSmsCount invitees in list order get FreeSms; the nested synchronized calls
        // reenter this monitor.
        selectedIds.clear();
        for (ContactInvitee i : invitees) {
            selectInvitee(i);
        }
    }

    /**
     * Resets all the currently selected invitees.
     *
     * @see #selectAll()
     */
    public final synchronized void deselectAll() {
        // User-chosen numbers are kept here, and no recomputation is needed since nothing stays
        // selected.
        selectedIds.clear();
        for (ContactInvitee i : invitees) {
            i.setSelected(false);
            resetBadge(i);
        }
    }

    public final synchronized void deselectInvitees(ContactInvitee[] invitees) {
        // Each invitee goes through deselectInvitee, so an unknown or foreign invitee throws
        // partway and leaves the earlier ones deselected.
        for (ContactInvitee i : invitees) {
            deselectInvitee(i);
        }
    }

    private static void resetBadge(ContactInvitee contact) {
        // Only FreeSms and NormalSms are replaced, by Invited or NoBadge according to the invited
        // flag; other badges stay as they are.
        BadgeType type = contact.getBadgeType();
        if (BadgeType.FreeSms.equals(type) || BadgeType.NormalSms.equals(type)) {
            contact.setBadgeType(contact.isAlreadyInvited() ? BadgeType.Invited : BadgeType.NoBadge);
        }
    }

    /**
     * Determines whether all the invitees are selected.
     *
     * @return true if all invitees are selected, false otherwise
     */
    public final boolean allSelected() {
        // Compares sizes only, without the monitor; an empty selection gives false.
        return selectedIds.size() != 0 && selectedIds.size() == invitees.size();
    }

    public final synchronized int getSelectedCount() {
        return selectedIds.size();
    }

    public final synchronized int getInviteeCount() {
        return invitees.size();
    }

    public final synchronized ContactInvitee[] getSelectedInvitees() {
        ContactInvitee[] result = new ContactInvitee[selectedIds.size()];
        int i = 0;
        for (String s : selectedIds) {
            result[i] = getInvitee(s);
            i++;
        }
        return result;
    }

    public final ContactInvitee getInvitee(String invitationId) {
        return inviteesById.get(invitationId);
    }

    private ContactInvitee requireInvitee(String id) {
        final ContactInvitee result = getInvitee(id);
        if (result == null) {
            throw new IllegalArgumentException(TAG + " does not contain invitee with id " + id);
        }
        return result;
    }

    /**
     * Compares references, so an equal but distinct object is rejected and state set by callers
     * lands on the registered invitee.
     */
    private static void checkSameInstance(ContactInvitee requested, ContactInvitee offered) {
        if (requested != offered) {
            throw new IllegalArgumentException(
                    "Contact invitees are not the same instances");
        }
    }

    private static void checkNotNull(Object o) {
        if (o == null) {
            throw new IllegalArgumentException("Null argument");
        }
    }

    public final void loadSmsCredits() {
        // Returns at once; the refresh runs as an InvitationRefreshTask on the shared executor.
        TaskExecutor.getInstance().submit(new InvitationRefreshTask(this));
    }

    /**
     * Nothing in this class clears smsCreditsLoaded, so after a successful load this does nothing;
     * calls made before a load completes each submit another task.
     */
    public final void ensureSmsCredits() {
        if (!smsCreditsLoaded) {
            loadSmsCredits();
        }
    }

    /**
     * Blocks on one request for all the invitees' numbers, each being the user-chosen number or
     * else the first listed one; every exception is caught into the InvitationResult, so this
     * method does not throw.
     */
    public final InvitationResult sendSms(ContactInvitee[] contactInvitees) {
        InvitationResult result;
        try {
            client.getSession();
            Map<String, String> params = new HashMap<String, String>(3);
            params.put("telephoneNumber", ClientSession.getValue("telephoneNumber"));
            params.put("name", ClientSession.getValue("name"));
            params.put("inviteeTelephoneNumbers", StringUtils.join(
                    ',', collectPhoneNumbers(contactInvitees, false)));

            PropertiesResult r = (PropertiesResult) RestServiceCaller.getInstance().callService4(SMS_REQUEST, params);
            // A non-null errors entry is carried into the result along with the invitees.
            a.b.a.c errors = r.getObject("errors");
            if (errors != null) {
                result = new InvitationResult(contactInvitees, errors);
            } else {
                result = new InvitationResult(contactInvitees);
            }
        } catch (Exception e) {
            result = new InvitationResult(contactInvitees, e);
        }
        // only adjust if free sms budget is not yet exhausted
        if (freeSmsCount > 0) {
            // Credits drop by the succeeded count without going below zero: 5 credits and 3
            // successes leave 2, and 2 credits and 3 successes leave 0; with no credits left
            // nothing is posted.
            freeSmsCount = Math.max(0, freeSmsCount - result.getSucceededInvitees().length);
            BusProvider.post(new IntValue(freeSmsCount));
        }
        markInvited(result.getSucceededInvitees(), true);
        return result;
    }

    public final void sendSmsAsync(ContactInvitee[] selectedInvitees, Context context) {
        // Returns at once; the sending runs as an SmsInvitationTask on the shared executor.
        TaskExecutor.getInstance().submit(new SmsInvitationTask(this, selectedInvitees, context));
    }

    /**
     * Gives at most one number per invitee, skipping null entries and invitees without numbers, so
     * the list can be shorter than the array. A user-chosen number wins; otherwise the first value
     * of ORIGINAL_PHONE_NUMBERS is used, read only when returnServerNumber is set, or else the
     * first value of PHONE_NUMBERS.
     */
    protected static List<String> collectPhoneNumbers(
            ContactInvitee[] contactInvitees,
            boolean returnServerNumber) {
        final List<String> result = new ArrayList<String>(contactInvitees.length);
        for (ContactInvitee i : contactInvitees) {
            if (i == null) continue;
            final String userNumber = i.getUserDefinedPhoneNumber();
            if (StringUtils.isNotEmpty(userNumber)) {
                String phoneNumber = userNumber;
                if (returnServerNumber) {
                    final Vector<TypedValue2> uniqueNumbers = (Vector<TypedValue2>) i.getProperty(InviteeField.ORIGINAL_PHONE_NUMBERS);
                    if (uniqueNumbers != null) {
                        // Each original number maps to itself, so a PhoneNumberMap match on the
                        // user number yields the stored original form; with no match the user
                        // number stays.
                        PhoneNumberMap m = new PhoneNumberMap();
                        for (int j = 0; j < uniqueNumbers.size(); j++) {
                            TypedValue2 typedValue2 = uniqueNumbers.get(j);
                            m.put(typedValue2.getValue(), typedValue2.getValue());
                        }
                        String serverAcceptedNumber = (String) m.get(userNumber);
                        if (serverAcceptedNumber != null) {
                            phoneNumber = serverAcceptedNumber;
                        }
                    }
                }
                result.add(phoneNumber);
            } else {
                Vector<TypedValue2> numbers = null;
                if (returnServerNumber) {
                    numbers = (Vector<TypedValue2>) i.getProperty(InviteeField.ORIGINAL_PHONE_NUMBERS);
                }
                if (numbers == null) {
                    numbers = (Vector<TypedValue2>) i.getProperty(InviteeField.PHONE_NUMBERS);
                }
                if (numbers != null && numbers.size() > 0) {
                    result.add(numbers.firstElement().getValue());
                }
            }
        }
        return result;
    }

    public final int getFreeSmsCount() {
        return freeSmsCount;
    }

    /**
     * This class represents a contact entity for client to update its UI or/and contact controller.
     */
    public static final class ContactInvitee extends ContactEntity {

        /**
         * Stored by ordinal, so reordering the constants changes what saved values mean: NoBadge
         * 0, FreeSms 1, NormalSms 2, Invited 3.
         */
        public enum BadgeType {

            NoBadge,
            FreeSms, // sms covered by the free sms credits
            NormalSms, // regular sms beyond the free sms credits
            Invited // contact has already been invited
            ;

        }

        public ContactInvitee(ContactIdType contactIdType) {
            super(contactIdType);
        }

        @Override
        public final String toString() {
            return "ContactInvitee: id=" + getContactId() + " PhoneNumbers=" + getProperty(ExtendedContactProperty.PHONE_NUMBERS);
        }

        /**
         * Invitee accessors lock the invitee itself, not the control.
         */
        public final synchronized boolean isAlreadyInvited() {
            return getBoolean(InviteeField.ALREADY_INVITED);
        }

        public final synchronized boolean isSelected() {
            return getBoolean(InviteeField.SELECTED);
        }

        public final synchronized BadgeType getBadgeType() {
            Object value = getProperty(InviteeField.BADGE_TYPE);
            if (value != null) {
                // Parsed from its string form, so an Integer 2 or the text "2" both give
                // NormalSms; an out-of-range index throws ArrayIndexOutOfBoundsException.
                final int typeAsIndex = Integer.parseInt(String.valueOf(value));
                return BadgeType.values()[typeAsIndex];
            } else {
                return BadgeType.NoBadge;
            }
        }

        public final synchronized String getUserDefinedPhoneNumber() {
            return getString(InviteeField.USER_DEFINED_PHONE_NUMBER);
        }

        public final synchronized void setSelected(boolean selected) {
            setProperty(InviteeField.SELECTED, selected);
        }

        public final synchronized void setBadgeType(BadgeType badgeType) {
            setProperty(InviteeField.BADGE_TYPE, badgeType.ordinal());
        }

        public final synchronized void setAlreadyInvited(boolean alreadyInvited) {
            setProperty(InviteeField.ALREADY_INVITED, alreadyInvited);
        }

        /**
         * An invitee without phone numbers cannot be invited.
         */
        public final synchronized boolean isValid() {
            final Vector numbers = (Vector) getProperty(ExtendedContactProperty.PHONE_NUMBERS);
            return numbers != null && !numbers.isEmpty();
        }

        public final synchronized void setUserDefinedPhoneNumber(String userDefinedPhoneNumber) {
            setProperty(InviteeField.USER_DEFINED_PHONE_NUMBER, userDefinedPhoneNumber);
        }
    }

}
