package com.ralnerex.sdk.control;

import com.ralnerex.sdk.Action;
import com.ralnerex.sdk.ActionFactory;
import com.ralnerex.sdk.ActionType;
import com.ralnerex.sdk.Client;
import com.ralnerex.sdk.ClientSession;
import com.ralnerex.sdk.DigestChunker;
import com.ralnerex.sdk.ResultCallback;
import com.ralnerex.sdk.ServiceLocator;
import com.ralnerex.sdk.events.ContactEvent;
import com.ralnerex.sdk.events2.ContactMapper;
import com.ralnerex.sdk.events2.Filter2;
import com.ralnerex.sdk.events2.PhoneNumberMap;
import com.ralnerex.sdk.model.Contact;
import com.ralnerex.sdk.model.ContactBase;
import com.ralnerex.sdk.model.ContactField;
import com.ralnerex.sdk.model.ContactGroupNode;
import com.ralnerex.sdk.model.ContactOrdering;
import com.ralnerex.sdk.model.ContactProperty;
import com.ralnerex.sdk.model.ConversationComparator;
import com.ralnerex.sdk.model.LocationEntry;
import com.ralnerex.sdk.model.PresenceField;
import com.ralnerex.sdk.model.SuggestedContact;
import com.ralnerex.sdk.model.SuggestedGrouper;
import com.ralnerex.sdk.model.store.EventQueueStore;
import com.ralnerex.sdk.network.ApiEndpoint;
import com.ralnerex.sdk.network.ApiEndpointBuilder;
import com.ralnerex.util.Log2;
import com.ralnerex.util.StringUtils;
import com.ralnerex.util.ThrottledTaskQueue;

import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

/**
 * Controller for contact management
 */
public class ContactControl extends ClientBoundModel<ContactEventListener, ContactEvent> {
    /**
     * Cache options are passed as two true flags; their meaning is defined by ApiEndpointBuilder.
     */
    public static final ApiEndpoint SECOND_DEGREE_REQUEST = new ApiEndpointBuilder(
            "me/secondDegree.json", "ralnerex.restfulservices.url", "GET"
    )
            .setApiVersion("36")
            .setCacheOptions(true, true)
            .build();

    /**
     * Each event pair below is read by ContactActionCallback by position: index 0 is dispatched on
     * failure, index 1 on success, so FAILED must stay first.
     */
    protected static final ContactEvent.Type[] ACCEPT_EVENT_TYPES = new ContactEvent.Type[]{
            ContactEvent.Type.CONTACT_ACCEPT_FAILED, ContactEvent.Type.CONTACT_ACCEPT_OK};
    protected static final ContactEvent.Type[] BLOCK_EVENT_TYPES = new ContactEvent.Type[]{ContactEvent.Type.CONTACT_BLOCK_FAILED, ContactEvent.Type.CONTACT_BLOCK_OK};
    protected static final ContactEvent.Type[] UNBLOCK_EVENT_TYPES = new ContactEvent.Type[]{ContactEvent.Type.CONTACT_UNBLOCK_FAILED, ContactEvent.Type.CONTACT_UNBLOCK_OK};
    protected static final ContactEvent.Type[] DELETE_EVENT_TYPES = new ContactEvent.Type[]{ContactEvent.Type.CONTACT_DELETE_FAILED, ContactEvent.Type.CONTACT_DELETE_OK};
    protected static final ContactEvent.Type[] UNDELETE_EVENT_TYPES = new ContactEvent.Type[]{ContactEvent.Type.CONTACT_UNDELETE_FAILED, ContactEvent.Type.CONTACT_UNDELETE_OK};
    protected static final ContactEvent.Type[] DISPLAY_NAME_EVENT_TYPES = new ContactEvent.Type[]{ContactEvent.Type.CHANGE_DISPLAY_NAME_FAILED, ContactEvent.Type.CHANGE_DISPLAY_NAME_OK};
    volatile Boolean syncStarted;
    private PhoneContactValidator phoneNumberValidator;
    /**
     * Zero-length byte arrays serve only as monitor objects, one per concern, so these locks never
     * contend with the lock on this.
     */
    private final byte[] validatorLock = new byte[0];
    final byte[] contactsLoadedLock = new byte[0];
    private final byte[] lookupLock = new byte[0];
    private final byte[] threadLock = new byte[0];
    volatile boolean contactsLoaded = false;

    /**
     * contactModel and contactsById must hold the same contacts; storeContact and clearContacts
     * change both together while holding the lock on this.
     */
    private final ContactGroupNode contactModel = new ContactGroupNode();
    private final Hashtable contactsById = new Hashtable();
    final EventQueueStore persistence = ServiceLocator.getService().getContactStore();
    private final Vector pendingRequestIds;
    private final Hashtable groupIds;
    private final Hashtable lastUpdateRequestTimes;
    private final Hashtable displayNames;
    private final ThrottledTaskQueue batchUpdater;
    private ContactOrdering grouper;
    private Comparator sortComparator;

    public ContactControl() {
        final ConversationComparator comparator = new ConversationComparator(this);
        configureModel(new SuggestedGrouper(comparator), comparator);

        this.pendingRequestIds = new Vector();
        this.groupIds = new Hashtable();
        this.lastUpdateRequestTimes = new Hashtable();
        this.displayNames = new Hashtable();

        // The queue's host is BatchUpdateListener, which writes each flushed buffer to persistence
        // and fires CONTACT_BATCH_UPDATED.
        this.batchUpdater = new ThrottledTaskQueue(new BatchUpdateListener(this));
    }

    /** {@inheritDoc} */
    @Override
    public final void setClient(final Client client) {
        // This is an identity comparison. Setting the same client again is a no-op, so persistence
        // is re-bound only when the client actually changes.
        if (getClient() != client) {
            super.setClient(client);
            persistence.initialize(client);
        }
    }

    /**
     * Gets a contact by contactId.
     *
     * @param contactId Contact's id (e.g. pin)
     * @return Contact's info or null if contact with specified id does not exists
     */
    public final Contact loadContact(final String contactId) {
        Contact contact = getContact(contactId);
        // This is a double-checked lookup. The second getContact sees a contact another thread
        // stored while this one waited for lookupLock, so the same contact is not loaded twice.
        // The store uses skipPersist=true, so the loaded contact is not written back.
        if (contact == null) synchronized (lookupLock) {
            contact = getContact(contactId);
            if (contact == null) {
                contact = persistence.findContact(contactId);
                if (contact != null) {
                    storeContact(contact, true, true);
                    Log2.debug("ContactControl", "Contact loaded from persitency: " + contact);
                }
            }
        }

        return contact;
    }

    // Action Helpers

    /**
     * Looks up contact info by phone number.
     *
     * @param phone       Phone number
     * @param countryCode country code
     */
    public final void lookupContactByPhone(final String phone, final String countryCode) {
        doLookupByPhone(phone, countryCode, true, false);
    }

    /**
     * Looks up contact info by phone number.
     *
     * @param phone       Phone number
     * @param countryCode country code
     * @param inviteOnNotFound not used
     */
    public final void lookupContactByPhoneWithFlag(final String phone, final String countryCode, final boolean inviteOnNotFound) {
        doLookupByPhone(phone, countryCode, true, true);
    }

    private void doLookupByPhone(final String phone, final String countryCode, final boolean ignoreemail, final boolean inviteOnNotFound) {
        if (phone == null || countryCode == null) {
            throw new IllegalArgumentException("Phone or PIN(" + phone + ") nor country code (" + countryCode + ") must be not null");
        }

        getClient().getSession();
        // A search for the user's own PIN or phone number fails locally with
        // CONTACT_LOOKUP_FAILED_OWN_PIN_OR_NUMBER, and nothing is sent.
        if (phone.equals(ClientSession.getValue("com.ralnerex.xms.USER_PIN"))
                || phone.equals(ClientSession.getValue("telephoneNumber"))) {
            dispatchEvent(new ContactEvent(ContactEvent.Type.CONTACT_LOOKUP_FAILED_OWN_PIN_OR_NUMBER));
        } else {
            final Hashtable h = new Hashtable();
            h.put("e_searchval", phone);
            h.put("e_countrycode", countryCode);

            final Action action = new Action(ActionType.univSearch, h);
            action.setCallback(new LookupAndAddCallback(this, true, inviteOnNotFound, phone));
            getClient().sendMessage(action);
        }
    }

    /**
     * Looks up contact info by PIN.
     *
     * @param contactId Contact's id (e.g. pin)
     */
    public final void fetchContact(final String contactId) {
        resolveContact(contactId, false, false, false, false);
    }

    /**
     * Looks up contact info by PIN. Accepts a known enabled contact right away.
     *
     * @param contactId Contact's id (e.g. pin)
     */
    public final void fetchContactQuietly(final String contactId) {
        resolveContact(contactId, false, true, false, false);
    }

    /**
     * Looks up contact info by PIN. Fires CONTACT_LOOKUP_EXISTS for a known contact.
     *
     * @param contactId Contact's id (e.g. pin)
     * @param showNoSuchUserIfExisting not used
     * @param isIgnoreEmail passed on with the dispatched event
     */
    public final void fetchContactWithPrompt(final String contactId, final boolean showNoSuchUserIfExisting, final boolean isIgnoreEmail) {
        resolveContact(contactId, false, true, true, isIgnoreEmail);
    }

    /**
     * Looks up contact info by PIN. Suggestion mode.
     * Fires SUGGESTION_LOOKUP_OK for a known contact.
     *
     * @param contactId Contact's id (e.g. pin)
     */
    public final void fetchSuggestedContact(final String contactId) {
        resolveContact(contactId, true, true, false, false);
    }

    /**
     * The order of checks decides the outcome: suggestion mode, then archived, then enabled, then
     * showNoSuchUser, then a plain LOOKUP_OK. A cached LocationEntry or SuggestedContact counts as
     * unknown and is always fetched from the server.
     */
    private void resolveContact(final String contactId, final boolean suggested, final boolean quietly, final boolean showNoSuchUser, final boolean isIgnoreEmail) {
        final Contact cachedInfo = getContact(contactId);
        Log2.debug("ContactControl", "Requested contact " + (cachedInfo != null ? " found: " + cachedInfo.toDebugString() : ": " + contactId));

        final boolean locationEntry = cachedInfo instanceof LocationEntry || cachedInfo instanceof SuggestedContact;
        if (cachedInfo != null && !locationEntry) {
            if (suggested) {
                dispatchEvent(new ContactEvent(ContactEvent.Type.SUGGESTION_LOOKUP_OK, cachedInfo, isIgnoreEmail));
            } else if (cachedInfo.isArchived()) {
                // if archived, resurrect them
                final Action request = createRequest(contactId, ActionType.undeleteContact);
                addPendingRequest(request.getCorrelationId());
                request.setCallback(createCallback(contactId, "undeleteContact()", UNDELETE_EVENT_TYPES));
                getClient().sendMessage(request);

                dispatchEvent(new ContactEvent(ContactEvent.Type.CONTACT_LOOKUP_OK, cachedInfo, isIgnoreEmail));
            } else if (cachedInfo.isEnabled()) {
                // In quiet mode an enabled contact is accepted directly. Otherwise its data is
                // requested again with type "default".
                if (quietly) {
                    final Action request = createRequest(contactId, ActionType.acceptContact);
                    addPendingRequest(request.getCorrelationId());
                    request.setCallback(createCallback(contactId, "acceptContact()", ACCEPT_EVENT_TYPES));
                    getClient().sendMessage(request);
                } else {
                    requestContactWithType(contactId, false);
                }
            } else if (showNoSuchUser) {
                dispatchEvent(new ContactEvent(ContactEvent.Type.CONTACT_LOOKUP_EXISTS, cachedInfo, isIgnoreEmail));
            } else {
                dispatchEvent(new ContactEvent(ContactEvent.Type.CONTACT_LOOKUP_OK, cachedInfo, isIgnoreEmail));
            }
        } else {
            requestContactWithType(contactId, suggested);
        }
    }

    /**
     * This sends a leaveDistributionList action for the group, not a contact fetch. The response
     * is handled by LeaveDistributionListCallback.
     */
    public final void requestGroupContacts(final String groupId) {
        final Hashtable parameters = new Hashtable();
        parameters.put("e_groupid", groupId);

        final Action action = new Action(ActionType.leaveDistributionList, parameters);
        action.setCallback(new LeaveDistributionListCallback(this, groupId));
        this.getClient().sendMessage(action);
    }

    void sendGroupRequest(final String groupId) {
        final Hashtable parameters = new Hashtable();
        parameters.put("e_groupid", groupId);

        final Action action = new Action(ActionType.joinDistributionList, parameters);
        action.setCallback(new JoinDistributionListCallback(this, groupId));
        this.getClient().sendMessage(action);
    }

    private void requestContactWithType(final String contactId, final boolean suggested) {
        final Hashtable parameters = new Hashtable();
        parameters.put("e_user", contactId);
        // The server request type is "suggest" in suggestion mode and "default" otherwise.
        parameters.put("e_type", suggested ? "suggest" : "default");

        final Action actionRequestContact = new Action(ActionType.requestContact, parameters);
        actionRequestContact.setCallback(new RequestContactCallback(this, suggested, contactId));
        getClient().sendMessage(actionRequestContact);
    }

    /**
     * Adds or updates the contact information
     *
     * @param contact Contact
     */
    public final void addContact(final Contact contact) {
        storeContact(contact, false, false);
    }

    /**
     * Updates the contact information
     *
     * @param contact Contact
     */
    public final void updateContact(final Contact contact) {
        storeContact(contact, false, true);
    }

    /**
     * Stores contact information into memory and persistent storage through {@link com.ralnerex.sdk.model.store.EventQueueStore}
     *
     * @param contact      Contact info
     * @param skipPersist  persist contact (skipPersist=false) or only store in memory (skipPersist=true)
     * @param forceToStore passed on to the store tasks
     */
    private void storeContact(final Contact contact, final boolean skipPersist, final boolean forceToStore) {
        // A contact with an empty id, or with the literal string "null" as its id, is dropped
        // without an event or a write.
        final String contactId = contact.getContactId();
        if (!StringUtils.isNotEmpty(contactId) || "null".equals(contactId)) {
            return;
        }

        // If contact is groupchat and group is not registered yet - create group and update all contacts for this group
        final String groupId = (String) contact.getProperty(ContactField.GROUP_ID);
        // Every contact carrying a GROUP_ID records that group id in displayNames under its own
        // contact id.
        if (groupId != null) {
            displayNames.put(contact.getContactId(), groupId);
            // The first linked account for a group registers the group id. Contacts already in the
            // model with that GROUP_ID are then removed and re-added, so the model and its grouper
            // process them again with the group now known.
            if (contact.isLinkedAccount() && !groupIds.containsKey(groupId)) {
                groupIds.put(groupId, groupId);

                synchronized (this) {
                    final Vector groupLinkedContacts = getContactModel().findContacts(ContactField.GROUP_ID, groupId);
                    final Enumeration contacts = groupLinkedContacts.elements();
                    while (contacts.hasMoreElements()) {
                        final Contact c = (Contact) contacts.nextElement();
                        getContactModel().removeContact(c);
                        getContactModel().addContact(c);
                    }
                }
            }
        }

        final Contact storedContact;
        synchronized (this) {
            storedContact = (Contact) contactsById.get(contact.getContactId());
            // Pending data never replaces a non-pending contact. This early return also skips the
            // event and the persist step.
            if (contact.isPending() && storedContact != null && !storedContact.isPending()) {
                // Don't overwrite existing contact info
                return;
            }

            // The old instance is removed first, so the model never holds two entries for one id.
            // This also lets the new data re-sort.
            if (storedContact != null) {
                // Remove and update
                contactModel.removeContact(storedContact);
            }

            // Store new data also for update
            contactModel.addContact(contact);
            contactsById.put(contact.getContactId(), contact);
        }

        // This is dispatched outside the lock. The event is CONTACT_UPDATE when an entry for the
        // id already existed, and CONTACT_ADD otherwise.
        dispatchEvent(new ContactEvent(storedContact != null ? ContactEvent.Type.CONTACT_UPDATE : ContactEvent.Type.CONTACT_ADD, contact));

        // Pending contacts are kept in memory only. Other contacts are handed to the throttled
        // queue, which writes them in batches through BatchUpdateListener.
        if (!skipPersist && !contact.isPending()) {
            final ContactStoreTask cstsk = new ContactStoreTask(this, contact, forceToStore);
            final ContactPersistTask cptsk = new ContactPersistTask(this, contact, forceToStore);
            batchUpdater.postOrDefer(cstsk, cptsk);
        }
    }

    /**
     * Mark contact as favorite
     *
     * @param contact Contact to update
     */
    public final boolean markAsFavorite2(final Contact contact, final boolean value) {
        // Returns false only for a null contact. addContact persists the change and fires ADD or
        // UPDATE before the FAVORITED or UNFAVORITED event.
        if (contact != null) {
            Log2.debug("ContactControl", "markAsFavorite(Contact, boolean) called with contactId: " + contact.getContactId() + ", favorite: " + value);

            contact.setProperty(ContactField.FAVORITE, Boolean.valueOf(value));
            addContact(contact);
            dispatchEvent(new ContactEvent(value ? ContactEvent.Type.CONTACT_FAVORITED : ContactEvent.Type.CONTACT_UNFAVORITED, contact));
            return true;
        } else {
            return false;
        }
    }

    public final void updateContactStatus(final Contact contact, final boolean isMute) {
        final MuteContactCallback callback = new MuteContactCallback(this, contact, isMute);
        final Client client = getClient();
        client.setUserMuted(contact.getContactId(), isMute, callback);
    }

    /**
     * Resolve contact's display name. Uses the contact's registered name when the display name is a known group id,
     * so this display name should be used to render contact's name in GUI.
     */
    public final String resolveDisplayName(final ContactBase contact) {
        final String displayName = (String) contact.getProperty(ContactProperty.DISPLAY_NAME);
        // If the display name is a registered group id, the registered name replaces it when
        // non-empty. Otherwise the group id itself is returned.
        if (displayName != null && groupIds.containsKey(displayName)) {
            final String regName = (String) contact.getProperty(ContactProperty.REGISTERED_NAME);
            return regName != null && regName.length() > 0 ? regName : displayName;
        }
        return displayName;
    }

    /**
     * @return contact display name
     */
    public final String getDisplayName(final String contactId) {
        // Fallback order: the in-memory contact, then the saved names map, then a load from
        // persistence. That load refills displayNames through storeContact.
        if (contactId != null) {
            final Contact contact = getContact(contactId);
            if (contact != null) {
                return resolveDisplayName(contact);
            } else {
                // Try to get from saved display names
                final String displayName = (String) displayNames.get(contactId);
                if (displayName == null) {
                    // Try to load from persistence
                    final Contact loaded = loadContact(contactId);
                    if (loaded != null) {
                        return resolveDisplayName(loaded);
                    }
                } else {
                    return displayName;
                }
            }
        }
        return null;
    }


    @Deprecated
    public final Vector getVisibleContacts() {
        final Vector contacts = new Vector();
        for (Enumeration en = getContactModel().getAllContacts().elements(); en.hasMoreElements(); ) {
            final Contact contact = (Contact) en.nextElement();
            // Both conditions must hold: the contact must be a group chat and also regular.
            if (contact.isGroupChat() && contact.isRegular()) {
                contacts.addElement(contact);
            }
        }
        return contacts;
    }

    /**
     * Apply {@link Filter2 filter} to the contacts
     *
     * @param source contacts to apply filter to
     * @return filtered contacts
     */
    @Deprecated
    public final Vector filterContacts(final Vector source) {
        final Filter2<Contact> contactFilter = new ContactFilter(this, false);
        if (contactFilter != null) {
            Vector filtered = new Vector();
            for (Enumeration iterator = source.elements(); iterator.hasMoreElements(); ) {
                Contact contact = (Contact) iterator.nextElement();
                if (contactFilter.accepts(contact)) {
                    filtered.addElement(contact);
                }
            }
            return filtered;
        }
        return source;
    }

    /**
     * @return Only contact meeting filter criteria sorted pursuant to current sorting order.
     */
    @Deprecated
    public final Vector getFilteredContacts() {
        return filterContacts(getContactModel().getAllContacts());
    }

    /**
     * Sends retrieve contacts request. Removes all contact from contact list.
     */
    public final void retrieveContacts(final boolean forceUpdate) {
        Log2.debug("ContactControl", "Checking for contacts list update");
        // Evaluation short-circuits. A forced update skips loading persisted contacts, and the
        // staleness check runs only after a successful load.
        if (forceUpdate || !loadPersistedContacts() || isContactsUpdateNeeded()) {
            if (forceUpdate) {
                Log2.debug("ContactControl", "Adding retrieve contacts request to the queue due to force contact list update");
            } else {
                Log2.debug("ContactControl", "Adding retrieve contacts request to the queue because contact list was cleared or wasn't saved");
            }

            final Hashtable params = new Hashtable(1);
            // The correlation id sent to the server is the prefix "RETRI" plus a freshly generated
            // id.
            params.put("e_cid", "RETRI" + Action.generateId());
            final ActionFactory af = ActionFactory.getInstance();
            final Action action = af.createAction(ActionType.retrieveContacts, params);
            final String requestId = action.getCorrelationId();
            action.setCallback(new RetrieveContactsCallback(this, requestId));

            // remove old contacts
            clearContacts();

            getClient().sendMessage(action);
        } else {
            Log2.debug("ContactControl", "There is no reason to update contact list");
        }
    }

    public final void clearContacts() {
        synchronized (contactsLoadedLock) {
            contactsLoaded = false;
        }

        groupIds.clear();
        // With an empty model, the clear and CONTACTMODEL_CHANGED are skipped. The comparator and
        // grouper are applied again after clear, in the same order as configureModel.
        if (contactModel.getCount() != 0) {
            // Clear up contact model
            synchronized (this) {
                contactModel.clear();
                if (sortComparator != null) {
                    contactModel.setComparator(sortComparator);
                }
                if (grouper != null) {
                    contactModel.addListener(grouper);
                }
                // Clear the map as well to resynchronize the two
                contactsById.clear();
            }
            // Notify presentation that we need to clear
            dispatchEvent(new ContactEvent(ContactEvent.Type.CONTACTMODEL_CHANGED));
        }

        // Clear the persisted contacts as well
        persistence.clear();
        Log2.debug("ContactControl", "contact list was cleared");
    }

    /**
     * contactsLoadedLock is held for the whole load, so buildContactIndex cannot run part way
     * through it. Entries are stored with skipPersist=true so they are not written back.
     */
    protected boolean loadPersistedContacts() {
        final boolean loaded;
        synchronized (contactsLoadedLock) {
            if (!contactsLoaded) {
                // attempt loading what we have stored
                final Enumeration persContacts = persistence.getEntries();
                if (persContacts != null) {
                    int contactsCount = 0;
                    while (persContacts.hasMoreElements()) {
                        final Contact contact = (Contact) persContacts.nextElement();

                        storeContact(contact, true, true);

                        // Unarchived group chats with no LAST_CONVERSATION are also handed to the
                        // credential control.
                        if (contact.isGroupChat() && !contact.isArchived() && contact.getProperty(ContactField.LAST_CONVERSATION) == null) {
                            getClient().getCredentialControl().requestConversationInfo(contact);
                        }
                        contactsCount++;
                    }
                    Log2.debug("ContactControl", "Loaded " + contactsCount + " persisted contacts.");
                }
                // A null enumeration leaves the flag false. An empty but non-null store counts as
                // loaded. notifyAll wakes threads waiting in buildContactIndex.
                contactsLoaded = persContacts != null;
                contactsLoadedLock.notifyAll();
            } else {
                Log2.debug("ContactControl", "Contacts already loaded...");
            }
            loaded = contactsLoaded;
        }
        return loaded;
    }

    /**
     * Checks if contacts must be retrieved from server. Contact must be retrieved if reason to to update, will be found
     *
     * @return {@code true} if contact must be retrieved; {@code false} otherwise
     */
    private boolean isContactsUpdateNeeded() {
        // The reasons to update contact list are:
        // - The time to wait up date contact is elapsed.
        // - The properties for saved contacts changed

        // check if expiration time (15 days) elapsed
        final boolean isOutdatedByTime = (System.currentTimeMillis() - ClientSession.getLong("com.ralnerex.sdk.control.ContactControl.PROPERTY_LAST_RETRIEVE_CONTACTS_TIMESTAMP")) > 1296000000L;

        // check if mappings changed
        final int persContactsPropertiesHash = ClientSession.getInt("com.ralnerex.sdk.control.ContactControl.PROPERTY_PERSISTED_CONTACTS_PROPERTIES_HASH");
        // The time check above uses 1296000000 ms, which is 15 × 86,400,000 ms, or 15 days. This
        // second check compares the current mapping hash with the one saved by the last successful
        // retrieve.
        final boolean isOutdatedByContactProps = ContactMapper.computeHash() != persContactsPropertiesHash;

        // is outdated
        final boolean result = isOutdatedByTime || isOutdatedByContactProps;

        if (result) {
            Log2.debug("ContactControl", "Contacts must be retrieved! REASON(S): "
                    + (isOutdatedByTime ? "Contact expiration time reached" : "")
                    + "; "
                    + (isOutdatedByContactProps ? "Contacts properties changed " : ""));
        }

        return result;
    }

    /**
     * Checks if the contacts needed to be retrieved
     *
     * @return true in case contacts must be retrieved; false otherwise
     * @see com.ralnerex.sdk.control.ContactControl#retrieveContacts(boolean)
     */
    public final boolean needsContactsRefresh() {
        // contactsLoaded is volatile, so it is read here without taking its lock.
        return !contactsLoaded || isContactsUpdateNeeded();
    }

    /**
     * Nothing is written here: contacts are handed to the store as they are added or updated.
     */
    public final void saveContacts() {
        if (contactsLoaded) {
            getContactModel().getAllContacts();
        }
    }

    /**
     * Stores the request id.
     */
    public final void addPendingRequest(final String requestId) {
        // Null ids are ignored, so hasPendingRequest can call equals on each stored id without a
        // null check.
        if (requestId != null) {
            pendingRequestIds.addElement(requestId);
        }
    }

    public final boolean hasPendingRequest(final String requestId) {
        for (Enumeration en = pendingRequestIds.elements(); en.hasMoreElements(); ) {
            String rid = (String) en.nextElement();
            // A null requestId never matches and returns false.
            if (rid.equals(requestId)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Creates Action for specified contact with given parameters
     *
     * @param contactId Contact id
     * @param actionType Action type
     * @return action created
     */
    private static Action createRequest(final String contactId, final ActionType actionType) {
        // Every per-contact action carries only the e_user parameter.
        final Hashtable params = new Hashtable();
        params.put("e_user", contactId);
        final ActionFactory actionFactory = ActionFactory.getInstance();
        final Action deleteUserAction = actionFactory.createAction(actionType, params);
        return deleteUserAction;
    }

    /**
     * Creates callback for contact action.
     *
     * @param contactId the contact id
     * @param action    the action name (e.g. blockContact())
     * @param eventId   the event type to dispatch
     * @return the result callback for contact action
     */
    private ResultCallback createCallback(final String contactId, final String action, final ContactEvent.Type[] eventId) {
        return new ContactActionCallback(this, action, contactId, eventId);
    }

    /**
     * Sends a reject request for the contact.
     *
     * @param userId Contact's id (e.g. pin)
     */
    public final void rejectContact(final String userId) {
        final Action action = createRequest(userId, ActionType.rejectContact);
        action.setCallback(new RejectContactCallback(this, userId));
        getClient().sendMessage(action);
    }

    /**
     * Block contact.
     * CONTACT_BLOCK_FAILED and CONTACT_BLOCK_OK will be fired
     *
     * @param userId Contact's id (e.g. pin)
     */
    public final void blockContact2(final String userId) {
        final Action action = createRequest(userId, ActionType.blockContact); // blockContact()
        addPendingRequest(action.getCorrelationId());
        action.setCallback(createCallback(userId, "blockContact()", BLOCK_EVENT_TYPES));
        getClient().sendMessage(action);
    }

    /**
     * Unblock contact
     * CONTACT_UNBLOCK_FAILED and CONTACT_UNBLOCK_OK will be fired
     *
     * @param userId Contact's id (e.g. pin)
     */
    public final void unblockContact2(final String userId) {
        final Action action = createRequest(userId, ActionType.unblockContact); // unblockContact()
        addPendingRequest(action.getCorrelationId());
        action.setCallback(createCallback(userId, "unblockContact()", UNBLOCK_EVENT_TYPES));
        getClient().sendMessage(action);
    }

    /**
     * Delete the contact
     * CONTACT_DELETE_FAILED and CONTACT_DELETE_OK will be fired
     *
     * @param userId Contact's id (e.g. pin)
     */
    public final void deleteContact2(final String userId) {
        final Action action = createRequest(userId, ActionType.deleteContact);
        addPendingRequest(action.getCorrelationId());
        action.setCallback(createCallback(userId, "deleteContact()", DELETE_EVENT_TYPES));
        getClient().sendMessage(action);
    }

    /**
     * Request atomic contact update from server
     *
     * @param contactId Contact's id
     * @return {@code true} if update has been requested. {@code false} can be returned if contact was already requested and
     * there is no enough time passed by. Resolution is 30 sec
     */
    public final boolean refreshContact(final String contactId) {
        final Contact contact = getContact(contactId);
        return contact != null ? requestContactUpdate(contact) : false;
    }

    /**
     * Request atomic contact update from server
     *
     * @param contact Contact to update
     * @return {@code true} if update has been requested. {@code false} can be returned if contact was already requested and
     *         there is no enough time passed by. Resolution is 30 sec
     */
    public final boolean requestContactUpdate(final Contact contact) {
        if (contact == null) {
            return false;
        } else {
            // Request data if there was no the same request in 30 seconds
            synchronized (lastUpdateRequestTimes) {
                final long curTime = System.currentTimeMillis();
                // Requests are throttled to one per contact every 30000 ms. For example, a request
                // at t=0 blocks one at t=29,999 and allows one at t=30,000. The time is recorded
                // before sending; clearUpdateRequest lifts the block early.
                if (lastUpdateRequestTimes.containsKey(contact.getContactId()) && curTime - ((Long) lastUpdateRequestTimes.get(contact.getContactId())).longValue() < 30000) {
                    return false;
                }
                lastUpdateRequestTimes.put(contact.getContactId(), curTime);
            }

            final Hashtable parameters = new Hashtable();
            parameters.put("e_user", contact.getContactId());
            // When LAST_UPDATED is known it is sent as e_ifmodifiedsince, so the server can skip
            // unchanged data.
            if (contact.getProperty(PresenceField.LAST_UPDATED) != null) {
                parameters.put("e_ifmodifiedsince", contact.getProperty(PresenceField.LAST_UPDATED).toString());
            }

            final ActionFactory af = ActionFactory.getInstance();
            // No callback is set, so any reply is handled outside this method.
            final Action getUserDetailsAction = af.createAction(ActionType.sessionInfo, parameters);
            getClient().sendMessage(getUserDetailsAction);
            return true;
        }
    }


    /**
     * Clear cached contact update request.
     *
     * @param contact Contact to update
     */
    public final void clearUpdateRequest(final Contact contact) {
        if (contact != null) {
            synchronized (lastUpdateRequestTimes) {
                lastUpdateRequestTimes.remove(contact.getContactId());
            }
        }
    }

    /**
     * Request contact details
     *
     * @param contact Contact
     */
    public final boolean requestContactDetails(final Contact contact) {
        // This sends a markInvited action for the contact. It returns false only for null.
        if (contact == null) {
            return false;
        } else {
            final Hashtable parameters = new Hashtable();
            parameters.put("e_user", contact.getContactId());
            final ActionFactory af = ActionFactory.getInstance();
            final Action markInvited = af.createAction(ActionType.markInvited, parameters);
            getClient().sendMessage(markInvited);
            return true;
        }
    }

    public final EventQueueStore getPersistence() {
        return persistence;
    }

    public final PhoneNumberMap buildContactIndex() {
        final PhoneNumberMap index = new PhoneNumberMap();
        getClient().getSession();
        // The user's own number maps to the session object, not to a Contact.
        index.put(ClientSession.getValue("telephoneNumber"), getClient().getSession());

        synchronized (this.contactsLoadedLock) {
            // Blocks until contacts are loaded, either from persistence or by a successful
            // retrieve. An interrupt restores the interrupt flag and ends the call with
            // IllegalStateException, so no partial index is returned.
            while (!this.contactsLoaded) {
                try {
                    this.contactsLoadedLock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException("Interrupted while waiting for contacts to load");
                }
            }
        }
        final Vector contacts = getFilteredContacts();
        for (Enumeration iterator = contacts.elements(); iterator.hasMoreElements(); ) {
            final Contact contact = (Contact) iterator.nextElement();
            final String phones = (String) contact.getProperty(ContactField.PHONE_NUMBER);
            if (phones != null) {
                // PHONE_NUMBER holds comma-separated numbers. String.split keeps inner empty
                // strings, so "a,,b" also indexes an empty key. Numbers are added last to first.
                final String[] numbers = phones.split(",");
                for (int i = numbers.length - 1; i >= 0; i--) {
                    index.put(numbers[i], contact);
                }
            }
        }
        return index;
    }

    public final PhoneContactValidator createPhoneNumberValidator(final DigestChunker contactsProvider, final String defaultCountry) {
        PhoneContactValidator validator;
        synchronized (this.validatorLock) {
            // The validator is created once. Later calls return that first instance and ignore
            // their own arguments.
            if (this.phoneNumberValidator == null) {
                this.phoneNumberValidator = new PhoneContactValidator(getClient(), contactsProvider, defaultCountry);
            }
            validator = this.phoneNumberValidator;
        }
        return validator;
    }

    public final PhoneContactValidator getPhoneNumberValidator2() {
        PhoneContactValidator validator;
        synchronized (this.validatorLock) {
            if (this.phoneNumberValidator == null) {
                // This throws until createPhoneNumberValidator has run at least once.
                throw new IllegalStateException("getPhoneNumberValidator(contactsProvider,region) must be called first");
            }
            validator = this.phoneNumberValidator;
        }
        return validator;
    }

    /**
     * Subclass hook. It runs before registered listeners receive the event.
     */
    protected void onContactEvent(final ContactEvent event) {}

    public Contact getContact(final String contactId) {
        return contactId == null ? null : (Contact) contactsById.get(contactId);
    }

    public final synchronized ContactGroupNode getContactModel() {
        return contactModel;
    }

    @Override
    public final void dispatchEvent(final ContactEvent event) {
        onContactEvent(event);
        super.dispatchEvent(event);
    }

    /**
     * Existing contacts are re-added after clear so they are sorted by the new comparator and seen
     * by the grouper listener.
     */
    private void configureModel(final ContactOrdering grouper, final Comparator comparator) {
        this.grouper = grouper;
        sortComparator = comparator;
        final Vector contacts = this.contactModel.getAllContacts();
        this.contactModel.clear();
        this.contactModel.setComparator(comparator);
        this.contactModel.addListener(grouper);
        for (Enumeration enumeration = contacts.elements(); enumeration.hasMoreElements(); ) {
            final Contact contact = (Contact) enumeration.nextElement();
            this.contactModel.addContact(contact);
        }
    }

    public final Set<String> getContactIds() {
        final Vector contacts = getContactModel().getAllContacts();
        final Set<String> visibleContactIds = new HashSet<String>();
        for (Enumeration en = contacts.elements(); en.hasMoreElements(); ) {
            final Contact item = (Contact) en.nextElement();
            // && binds tighter than ||. A contact qualifies when it is reachable, or a regular
            // group chat, and it must also be undeleted (isArchived) and a favorite (isDeleted).
            if (item.isReachable() || item.isGroupChat() && item.isRegular()) {
                if (!item.isArchived() && item.isDeleted()) {
                    visibleContactIds.add(item.getContactId());
                }
            }
        }
        return visibleContactIds;
    }

    public final boolean isSyncPending() {
        // syncStarted has three states: null means not started, FALSE means started, and only TRUE
        // ends the pending state.
        return syncStarted != Boolean.TRUE;
    }

    public final void startSync() {
        synchronized (this.threadLock) {
            // FALSE is set under threadLock before the thread starts, so concurrent calls launch
            // at most one SuggestionsLoader.
            if (this.syncStarted == null) {
                this.syncStarted = Boolean.FALSE;
                new Thread(new SuggestionsLoader(this)).start();
            }
        }
    }

    /**
     * Set once the suggestions list has been shown; from then on hasSuggestions is false.
     */
    private volatile boolean suggestionsSeen;

    public final void markSuggestionsSeen() {
        suggestionsSeen = true;
    }

    public final boolean hasSuggestions() {
        if (!suggestionsSeen) {
            for (Enumeration en = getContactModel().getAllContacts().elements(); en.hasMoreElements(); ) {
                if (en.nextElement() instanceof SuggestedContact) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True until contacts are loaded from persistence or retrieved.
     */
    public final boolean isLoading() {
        return !contactsLoaded;
    }

    /**
     * Records the user's own verified number; buildContactIndex maps it to the session.
     */
    public final void registerPhoneNumber(final String number) {
        getClient().getSession().setString("telephoneNumber", number);
    }
}
