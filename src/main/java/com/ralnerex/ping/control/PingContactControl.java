package com.ralnerex.ping.control;

import com.ralnerex.ping.PingActionFactory;
import com.ralnerex.ping.events.ContactDiscoveryEvent;
import com.ralnerex.ping.model.DisplayedNameComparator;
import com.ralnerex.ping.model.PingContact;
import com.ralnerex.ping.model.PingContactProperty;
import com.ralnerex.ping.model.PingContactSessionInfoProperty;
import com.ralnerex.ping.model.SuggestedGrouper;
import com.ralnerex.ping.utils.PingContactHelper;
import com.ralnerex.sdk.Action;
import com.ralnerex.sdk.ClientSession;
import com.ralnerex.sdk.ProtocolException;
import com.ralnerex.sdk.Result;
import com.ralnerex.sdk.events.ContactEvent;
import com.ralnerex.sdk.model.Contact;
import com.ralnerex.sdk.model.ContactGroupNode;
import com.ralnerex.sdk.model.persist.PersistentContactControl;
import com.ralnerex.util.Comparator;
import com.ralnerex.util.Log;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Accept/reject/block/delete contact methods
 *
 */
public final class PingContactControl extends PersistentContactControl {
    private static final String TAG = "PingContactControl";

    // minimum time (ms) between two session info requests for the same contact
    public static final long SESSIONINFO_REFRESH_TIMEOUT = 30000;

    private boolean contactsLoaded = false;

    private final Vector contactRequestCIDs;
    private final Hashtable outOfSyncContacts;
    private final Hashtable recentlyRequestedSessionInfo;

    // cache displayname for contact id for Contact do not exists anymore
    private final Hashtable displayNameCache;

    public PingContactControl() {
        super(new PingContactHelper());
        // The comparator receives this control before the tables below are assigned.
        Comparator comparator = new DisplayedNameComparator(this);
        sortHelper(new SuggestedGrouper(comparator), comparator);
        contactRequestCIDs = new Vector();
        outOfSyncContacts = new Hashtable();
        recentlyRequestedSessionInfo = new Hashtable();
        displayNameCache = new Hashtable();
    }

    /**
     * Look up the phone number or PIN the user entered
     * and send request contact if a user was found
     * 
     * @param phoneOrPIN
     * @param phoneCountryCode - needed only for phone number
     */
    public void lookupAndAddUser(String phoneOrPIN, String phoneCountryCode) {

        final ClientSession session = this.getClient().getClientSession();
        // phoneOrPIN must not be null. The check is an exact string match against the user's own
        // PIN and telephone number.
        if (phoneOrPIN.equals(session.getProperty("com.ralnerex.xms.USER_PIN")) || phoneOrPIN.equals(session.getProperty("telephoneNumber"))) {
            notifyStateChanged(new ContactEvent(ContactEvent.Type.CONTACT_LOOKUP_FAILED_OWN_PIN_OR_NUMBER));
            return;
        }

        Hashtable params = new Hashtable();
        params.put("e_searchval", phoneOrPIN);
        // UNIV_SEARCH lists e_countrycode as required, so a PIN lookup sends it empty.
        params.put("e_countrycode", phoneCountryCode != null ? phoneCountryCode : "");

        Action lookup = new Action(PingActionFactory.ActionType.UNIV_SEARCH, params);

        lookup.setResultHandler(new Action.ResultHandler() {
            public void handleResult(final Result result) {
                Log.d(TAG, "lookupAndAddUser result: " + result);
                final String contactIdentityObject = result.getParameterValue("e_user");

                if (result.isOk()) {
                    // An OK reply without e_user means no user matched the value.
                    if (contactIdentityObject != null) {
                        requestContact(contactIdentityObject);
                    } else {
                        notifyStateChanged(new ContactEvent(ContactEvent.Type.CONTACT_LOOKUP_FAILED_NO_USER, phoneOrPIN));
                    }
                } else {
                    ProtocolException pe = result.getProtocolException();
                    // When an exception handler exists it takes the failure and no LOOKUP_FAILED
                    // event is sent.
                    if (pe != null && getClient().getProtocolExceptionHandler() != null) {
                        getClient().getProtocolExceptionHandler().handleProtocolException(pe);
                    } else {
                        notifyStateChanged(new ContactEvent(ContactEvent.Type.CONTACT_LOOKUP_FAILED, phoneOrPIN));
                    }
                }
            }
        });

        getClient().sendAction(lookup);
    }

    /**
     * Send requestContact action to add new contact
     * and get result for it
     *
     * @param user contact PIN/phone/...
     */
    public void requestContact(final String user) {
        // A known contact is never requested again: a deleted one is undeleted, a suggested one
        // accepted, and any other just gets LOOKUP_OK. This event carries the Contact, while the
        // one sent after a new request carries the id string.
        Contact contact = find(user);
        if (contact != null) {
            // Every stored contact must be a PingContact for these casts.
            if (((PingContact)contact).isDeleted()) {
                undeleteContact(user);
            }
            else if (((PingContact)contact).isSuggested()) {
                // send accept contact
                acceptContact(user);
            }
            notifyStateChanged(new ContactEvent(ContactEvent.Type.CONTACT_LOOKUP_OK, contact));
            return;
        }

 		Hashtable params = new Hashtable();
        params.put("e_user", user);

        Action action = new Action(PingActionFactory.ActionType.REQUEST_CONTACT, params);

        action.setResultHandler(new Action.ResultHandler() {
            public void handleResult(final Result result) {
                Log.d(TAG, "requestContact result: " + result);
                if (result.isOk()) {
                    notifyStateChanged(new ContactEvent(ContactEvent.Type.CONTACT_LOOKUP_OK, user));
                } else {
                    // Here the exception is built from the result parameters rather than taken
                    // from result.getProtocolException().
                    ProtocolException pe = ProtocolException.Builder.create(result.getParameters());
                    if (pe != null && getClient().getProtocolExceptionHandler() != null) {
                        getClient().getProtocolExceptionHandler().handleProtocolException(pe);
                    } else {
                        notifyStateChanged(new ContactEvent(ContactEvent.Type.CONTACT_LOOKUP_FAILED, user));
                    }
                }
            }
        });

        getClient().sendAction(action);
    }

    /**
     * Get all recent contacts that are a part of suggestion list
     * or as part of a normal contact list
     *
     * @param isSuggested - if true will return only suggested contacts
     * otherwise will return only normal contacts
     */
    public Vector getRecentContacts(boolean isSuggested) {
        Vector recentContacts = new Vector();
        Vector allContacts = this.getContacts().allContacts();
        PingContact c;
        for (Enumeration e = allContacts.elements(); e.hasMoreElements();) {
            c = (PingContact)e.nextElement();
            // A contact must be visible, recent and in the asked-for suggested state to be
            // returned.
            if (c.isVisible() && (c.isSuggested() == isSuggested) && c.isRecent()) {
                recentContacts.addElement(c);
            }
        }
        return recentContacts;
    }

    /**
     * Add or update the contact and cache its display name
     *
     * @param fromFile if true restore contacts from file
     */
    protected void addOrUpdate(final Contact c, final boolean fromFile, final boolean lowPrio) {

        // The base class stores the contact first; the name caches are updated after.
        super.addOrUpdate(c, fromFile, lowPrio);

        final String displayName = (String) c.getProperty(PingContactProperty.DISPLAY_NAME);
        if (displayName != null) {
            // The name is cached by id so getDisplayName(String) still answers after the contact
            // is gone; clear() leaves this table as it is.
            displayNameCache.put(c.getId(), displayName);
            // The out-of-sync table is keyed by contact id. An entry is removed when the contact
            // is updated without the flag, and all entries leave through clear().
            if (Boolean.TRUE.equals(c.getProperty(PingContactProperty.OUT_OF_SYNC))) {
                outOfSyncContacts.put(c.getId(), displayName);
            } else {
                outOfSyncContacts.remove(c.getId());
            }
        }

    }

    /**
     * @return the display name, or the registered name if the contact is out of sync
     */
    public String getDisplayName(final Contact c) {
        String name = (String) c.getProperty(PingContactProperty.DISPLAY_NAME);
        // The registered name replaces the display name only when it is non-empty; otherwise the
        // display name is returned, which may be null.
        if (name != null && outOfSyncContacts.containsKey(c.getId())) {
            String registeredName = (String) c.getProperty(PingContactProperty.REGISTERED_NAME);
            if (registeredName != null && registeredName.length() != 0) {
                name = registeredName;
            }
        }
        return name;
    }

    public String getDisplayName(String contactId) {
        String name = null;
        if (contactId != null) {
            Contact c = find(contactId);
            if (c != null) {
                name = getDisplayName(c);
            } else {
                // Used only when the contact is no longer in the list; null if the id was never
                // seen with a display name.
                name = (String) displayNameCache.get(contactId);
            }
        }
        return name;
    }

    public Vector getVisibleContacts(Vector vector, boolean excludeBlocked) {
        Vector contacts = new Vector();
        Vector allContacts = vector;
        if (excludeBlocked) {
            for (Enumeration e = allContacts.elements(); e.hasMoreElements();) {
                PingContact c = (PingContact)e.nextElement();
                // With excludeBlocked, visible but blocked contacts are left out too.
                if (c.isVisible() && !c.isBlocked()) {
                    contacts.addElement(c);
                }
            }
        }
        else {
            for (Enumeration e = allContacts.elements(); e.hasMoreElements();) {
                PingContact c = (PingContact)e.nextElement();
                if (c.isVisible()) {
                    contacts.addElement(c);
                }
            }
        }
        return contacts;
    }

    public Vector getVisibleContacts(Vector vector) {
        return getVisibleContacts(vector, false);
    }

    public Vector getVisibleContacts() {
        return getVisibleContacts(getContacts().allContacts());
    }

    /**
     * Retrieve contacts list from file if forceUpdate:true it will not check when contact list was last updated or cleared
     *
     * @param forceUpdate
     */
    public void retrieveContacts(boolean forceUpdate) {
        Log.d(TAG, "Checking for contacts list update");
        // With forceUpdate the file is never read, because the || short-circuits; otherwise
        // syncFromFile() also sets contactsLoaded as a side effect.
        if (forceUpdate || !syncFromFile()) {
            if (forceUpdate) {
                Log.d(TAG, "Adding retrieve contacts request to the queue due to force contact list update");
            }
            else {
                Log.d(TAG, "Adding retrieve contacts request to the queue because contact list was cleared or wasn't saved");
            }

            final Action action = PingActionFactory.getActionFactory().createAction(PingActionFactory.ActionType.RETRIEVE_CONTACTS, null);

            final String cid = action.getCorrelationId();
            action.setResultHandler(new Action.ResultHandler() {
                public void handleResult(final Result result) {
                    if (result.isOk()) {
                        // The CID is recorded only on an OK reply, so
                        // cidInitiatedContactRequests() recognises it from then on.
                        addCIDToInitiatedContactRequests(cid);
                        contactsLoaded = true;
                    }
                }
            });
            // clear() runs before the request goes out and resets contactsLoaded, so syncToFile()
            // will not save until the result handler sets it again on an OK reply.
            clear();
            getClient().sendAction(action);
        } else {
            Log.d(TAG, "There is no reason to update contact list");
        }
    }

    /**
     * Returns total number of 'normal' or 'suggested' contacts
     *
     * @param getSuggestedCount if true will count suggested contacts for return /
     * otherwise will count normal contacts
     * @return total number of 'normal' or 'suggested' contacts
     */
    public int getTotalContactsCount(boolean getSuggestedCount) {
        Boolean groupingParameter =
                getSuggestedCount ? Boolean.TRUE : Boolean.FALSE;
        int cCount = 0;
        Vector groups = getContacts().contactGroupChildren();
        for (Enumeration e = groups.elements(); e.hasMoreElements();) {
            ContactGroupNode n = (ContactGroupNode) e.nextElement();
            // Groups are identified by Boolean: TRUE for the suggested group, FALSE for the normal
            // one. Only the first match is counted; 0 if neither exists.
            if (n.getGroupIdentity().equals(groupingParameter)) {
                // Blocked contacts are included in this count, since only visibility is checked.
                cCount = getVisibleContacts(n.allContacts()).size();
                break;
            }
        }
        return cCount;
    }

    public void clear() {
        contactsLoaded = false;
        outOfSyncContacts.clear();
        super.clear();
        Log.d(TAG, "contact list was cleared");
    }

    public boolean isContactsLoaded() {
        return contactsLoaded;
    }

    public boolean syncFromFile() {
        // contactsLoaded takes the file result, so a failed restore also marks the list as not
        // loaded.
        return contactsLoaded = super.syncFromFile();
    }

    public void syncToFile() {
        // Saving only happens once the list came from file or from a successful retrieve.
        if (contactsLoaded) {
            super.syncToFile();
        }
    }

    public void syncToFile(boolean forceSave) {
        // forceSave skips the contactsLoaded check.
        if (forceSave) {
            super.syncToFile();
        }
        else {
            syncToFile();
        }
    }

    /**
     * Add CIDs of all contact requests
     * @param cid
     */
    public void addCIDToInitiatedContactRequests(final String cid) {
        if (cid != null) {
            contactRequestCIDs.addElement(cid);
        }
    }

    /**
     * Check if user initiated requestContact response
     * @param cid contact requests CIDs
     */
    public boolean cidInitiatedContactRequests(final String cid) {
        for (Enumeration e = contactRequestCIDs.elements(); e.hasMoreElements();) {
            String currentCID = (String)e.nextElement();
            // Stored CIDs are never null, so a null cid returns false. The list only grows, so the
            // scan lengthens with every tracked request.
            if (currentCID.equals(cid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * This method creates action that operates with contact
     * Depending on ActionType action will be accept/block/delete etc...
     *
     * @param contactId on which contact we apply action
     * @param actionType accept/block/delete etc...
     */
    Action createContactAction(final String contactId, final PingActionFactory.ActionType actionType) {
        Hashtable params = new Hashtable();
        params.put("e_user", contactId);
        return PingActionFactory.getActionFactory().createAction(actionType, params);
    }

    /**
     * Creates a result handler for contact actions that notifies
     * the failed or ok event
     *
     * @param contactId
     * @param methodName of the action
     * @param contactEventType - [ACTION_NAME]_FAILED [ACTION_NAME]_OK
     * @return ResultHandler that will handle result...
     */
    Action.ResultHandler createResultHandler(final String contactId, final String methodName, final ContactEvent.Type contactEventType[]) {
        // contactEventType must hold FAILED at index 0 and OK at index 1, as the *_RESULT_EVENTS
        // arrays do.
        return new Action.ResultHandler() {
            public void handleResult(final Result result) {
                Log.d(TAG, "Result for " + methodName + " :: " +
                        "contactId == " + contactId +
                        ":" + result);
                if (!result.isOk()) {
                    ProtocolException pe = result.getProtocolException();
                    if (pe != null && getClient().getProtocolExceptionHandler() != null) {
                        getClient().getProtocolExceptionHandler().handleProtocolException(pe);
                    }
                    // Unlike the lookup handlers, the FAILED event is sent even when the exception
                    // handler has already been called.
                    notifyStateChanged(new ContactEvent(contactEventType[0] /*FAILED*/, contactId));
                } else {
                    notifyStateChanged(new ContactEvent(contactEventType[1] /*OK*/, contactId));
                }
            }
        };
    }

    /**
     * Sends an accept contact action for the given contact
     *
     * @param contactId
     */
    public void acceptContact(final String contactId) {
        Action action = createContactAction(contactId, PingActionFactory.ActionType.ACCEPT_CONTACT);
        // The CID is stored before sending so it is already known when the reply comes back.
        // rejectContact() does not store one.
        addCIDToInitiatedContactRequests(action.getCorrelationId());
        action.setResultHandler(createResultHandler(contactId, "acceptContact()", ACCEPT_RESULT_EVENTS));
        getClient().sendAction(action);
    }

    /**
     * Sends a reject contact action for the given contact.
     * An error 314 where the target status equals the initial status is treated as success.
     *
     * @param contactId
     */
    public void rejectContact(final String contactId) {
        Action action = createContactAction(contactId, PingActionFactory.ActionType.REJECT_CONTACT);
        action.setResultHandler(new Action.ResultHandler() {
            public void handleResult(final Result result) {
                Log.d(TAG, "Result for rejectContact() :: " +
                        "contactId == " + contactId +
                        ":" + result);
                if (!result.isOk()) {
                    ProtocolException pe = result.getProtocolException();
                    //FIXME Separate result handler for rejectContact?
                    if (pe != null &&
                        pe.getErrorId() == 314 &&
                            result.getParameterValue("e_targetstatus") != null &&
                            result.getParameterValue("e_targetstatus")
                                    .equals(
                                            result.getParameterValue("e_initialstatus")
                                    )) {
                        // A 314 error whose target status equals the initial status leaves the
                        // contact where the reject aimed, so it is reported as OK without calling
                        // the exception handler.
                        notifyStateChanged(new ContactEvent(ContactEvent.Type.CONTACT_REJECT_OK, contactId));
                    } else {
                        if (pe != null && getClient().getProtocolExceptionHandler() != null) {
                            getClient().getProtocolExceptionHandler().handleProtocolException(pe);
                        }
                        notifyStateChanged(new ContactEvent(ContactEvent.Type.CONTACT_REJECT_FAILED, contactId));
                    }
                } else {
                    notifyStateChanged(new ContactEvent(ContactEvent.Type.CONTACT_REJECT_OK, contactId));
                }
            }
        });
        getClient().sendAction(action);
    }

    /**
     * Sends a block contact action for the given contact
     *
     * @param contactId
     */
    public void blockContact(final String contactId) {
        Action action = createContactAction(contactId, PingActionFactory.ActionType.BLOCK_CONTACT);
        addCIDToInitiatedContactRequests(action.getCorrelationId());
        action.setResultHandler(createResultHandler(contactId, "blockContact()", BLOCK_RESULT_EVENTS));
        getClient().sendAction(action);
    }

    /**
     * Sends an unblock contact action for the given contact
     *
     * @param contactId
     */
    public void unblockContact(final String contactId) {
        Action action = createContactAction(contactId, PingActionFactory.ActionType.UNBLOCK_CONTACT);
        addCIDToInitiatedContactRequests(action.getCorrelationId());
        action.setResultHandler(createResultHandler(contactId, "unblockContact()", UNBLOCK_RESULT_EVENTS));
        getClient().sendAction(action);
    }

    /**
     * Sends a delete contact action for the given contact
     *
     * @param contactId
     */
    public void deleteContact(final String contactId) {
        Action action = createContactAction(contactId, PingActionFactory.ActionType.DELETE_CONTACT);
        addCIDToInitiatedContactRequests(action.getCorrelationId());
        action.setResultHandler(createResultHandler(contactId, "deleteContact()", DELETE_RESULT_EVENTS));
        getClient().sendAction(action);
    }

    /**
     * Sends an undelete contact action for the given contact
     *
     * @param contactId
     */
    public void undeleteContact(final String contactId) {
        Action action = createContactAction(contactId, PingActionFactory.ActionType.UNDELETE_CONTACT);
        addCIDToInitiatedContactRequests(action.getCorrelationId());
        action.setResultHandler(createResultHandler(contactId, "undeleteContact()", UNDELETE_RESULT_EVENTS));
        getClient().sendAction(action);
    }

    /** States for block contact */
    public final static ContactEvent.Type BLOCK_RESULT_EVENTS[] = {
        ContactEvent.Type.CONTACT_BLOCK_FAILED,
        ContactEvent.Type.CONTACT_BLOCK_OK
    };

    /** States for unblock contact */
    public final static ContactEvent.Type UNBLOCK_RESULT_EVENTS[] = {
        ContactEvent.Type.CONTACT_UNBLOCK_FAILED,
        ContactEvent.Type.CONTACT_UNBLOCK_OK
    };

    /** States for delete contact */
    public final static ContactEvent.Type DELETE_RESULT_EVENTS[] = {
        ContactEvent.Type.CONTACT_DELETE_FAILED,
        ContactEvent.Type.CONTACT_DELETE_OK
    };

    /** States for undelete contact */
    public final static ContactEvent.Type UNDELETE_RESULT_EVENTS[] = {
        ContactEvent.Type.CONTACT_UNDELETE_FAILED,
        ContactEvent.Type.CONTACT_UNDELETE_OK
    };

    /** States for accept contact */
    public final static ContactEvent.Type ACCEPT_RESULT_EVENTS[] = {
        ContactEvent.Type.CONTACT_ACCEPT_FAILED,
        ContactEvent.Type.CONTACT_ACCEPT_OK
    };

    /**
     * Request session info for the contact with the given id, if it exists
     *
     * @param user contactId
     */
    public void requestSessionInfo(final String user) {
        Contact contact = find(user);
        if (contact != null) {
            requestSessionInfo(contact);
        }
    }

    public void requestSessionInfo(final Contact contact) {

        if (contact != null) {
            // Check and put share one lock so two threads cannot both pass for the same id; the
            // send itself runs outside the lock.
            synchronized (recentlyRequestedSessionInfo) {
                long curTime = System.currentTimeMillis();
                if (recentlyRequestedSessionInfo.containsKey(contact.getId())) {
                    long prevRequest = ((Long)recentlyRequestedSessionInfo.get(contact.getId())).longValue();
                    // Throttles per contact: a request within 30000 ms of the last one for the
                    // same id is dropped. For example, last 1000 and now 20000 gives 19000, so it
                    // is skipped; now 31000 gives 30000, which is not below the limit, so it is
                    // sent.
                    if ((curTime - prevRequest) < SESSIONINFO_REFRESH_TIMEOUT) {
                        return;
                    }
                }

                // The time is stored before the action is sent, so the 30 s window starts at the
                // attempt, not at a reply, and a request that gets no answer still blocks repeats
                // for that window.
                recentlyRequestedSessionInfo.put(contact.getId(), new Long(curTime));
            }

            Hashtable params = new Hashtable();
            params.put("e_user", contact.getId());
            // e_ifmodifiedsince is added only once LAST_UPDATED is set, so the first request for a
            // contact carries no such limit.
            if (contact.getProperty(PingContactSessionInfoProperty.LAST_UPDATED) != null) {
                params.put("e_ifmodifiedsince", contact.getProperty(PingContactSessionInfoProperty.LAST_UPDATED).toString());
            }
            Action request = PingActionFactory.getActionFactory().createAction(PingActionFactory.ActionType.SESSION_INFO, params);
            getClient().sendAction(request);
        }
    }

    /**
     * Add result values to contact sync event and send to upper layer (ui...)
     *
     * @param success contact sync event status
     * @param resultParameters
     */
    public void discoveryResult(final boolean success, final Hashtable resultParameters) {

        if (!success) {
            // On failure the stored address book digest is reset before listeners are told.
            getClient().getClientSession().setProperty("com.ralnerex.ping.PingClient.ADDRESSBOOK_DIGEST", null);
        }
        notifyStateChanged(new ContactDiscoveryEvent(success, resultParameters));
    }
}
