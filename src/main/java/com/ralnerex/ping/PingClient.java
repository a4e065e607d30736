/*
 * Extends the SDK client with this app's account, contact and chat behaviour. Construction
 * installs the contact, chat, account and media controls. It loads the stored contact list when a
 * persistence object is given and creates the poll checker. The setupClientEventHandlers override
 * routes each incoming message type to a category handler. Connection callbacks switch between the
 * live connection and polling and fill in the user PIN, which authorize empties so a fresh one is
 * fetched on the next connect. The remaining public methods build a parameter table from their
 * arguments and ClientSession properties, send it through RESTfulServiceFactory using a descriptor
 * declared below, and turn the JSON reply into a string, flag, count or list.
 */
package com.ralnerex.ping;

import com.ralnerex.ping.control.InvitationControl;
import com.ralnerex.ping.control.PingAccountControl;
import com.ralnerex.ping.control.PingChatControl;
import com.ralnerex.ping.control.PingContactControl;
import com.ralnerex.ping.events.AccountMessageHandler;
import com.ralnerex.ping.events.ChatMessageHandler;
import com.ralnerex.ping.events.ContactDiscoveryEvent;
import com.ralnerex.ping.events.ContactMessageHandler;
import com.ralnerex.ping.events.ErrorMessageHandler;
import com.ralnerex.ping.events.GeneralMessageHandler;
import com.ralnerex.ping.push.PollMessageChecker;
import com.ralnerex.sdk.Client;
import com.ralnerex.sdk.ClientMessageHandler;
import com.ralnerex.sdk.ClientSession;
import com.ralnerex.sdk.ClientVerificationException;
import com.ralnerex.sdk.ProtocolException;
import com.ralnerex.sdk.control.MediaControl;
import com.ralnerex.sdk.events.AuthenticationEvent;
import com.ralnerex.sdk.events.ConnectionStatusChangedEvent;
import com.ralnerex.sdk.network.ConnectionStatus;
import com.ralnerex.sdk.network.RESTfulResult;
import com.ralnerex.sdk.network.RESTfulServiceFactory;
import com.ralnerex.sdk.network.RESTfulServiceFactory.MethodType;
import com.ralnerex.sdk.network.RESTfulServiceFactory.MethodTypeBuilder;
import com.ralnerex.sdk.uds.UDSHelper;
import com.ralnerex.util.EventLogger;
import com.ralnerex.util.Log;
import com.ralnerex.util.Utilities;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;
import org.json.me.JSONTokener;

public final class PingClient extends Client {

    /**
     * Session property key under which the user's PIN is cached; connectionStateChanged fills it
     * when absent and authorize empties it before each authorization.
     */
    public static final String PROPERTY_USER_PIN = "com.ralnerex.xms.USER_PIN";
    /**
     * Session property key holding the digest of the last uploaded address book. It is compared
     * with ContactsProvider.getLastDigest to skip unchanged uploads and is cleared when a chunk
     * upload fails.
     */
    public static final String PROPERTY_ADDRESSBOOK_DIGEST  = "com.ralnerex.ping.PingClient.ADDRESSBOOK_DIGEST";

    
    private static final String TAG = "PingClient";

    /**
     * Descriptors for each backend call made below; each pairs a resource path with the json
     * format, the same service URL key and an HTTP method, and the remaining arguments go to
     * MethodTypeBuilder.create as written.
     */
    private static final MethodType REQUEST_VERIFICATION_CODE_JSON =
        MethodTypeBuilder.create("telephoneNumber/requestVerificationCode.json",
                                 "json",
                                 "ralnerex.restfulservices.url",
                                 "GET",
                                 "application/x-www-form-urlencoded; charset=UTF-8",
                                 "2",
                                 true,
                                 true,
                                 true);

    private static final MethodType REQUEST_CLIENT_VERIFICATION_CODE_JSON =
        MethodTypeBuilder.create("telephoneNumber/requestClientVerificationCode.json",
                                 "json",
                                 "ralnerex.restfulservices.url",
                                 "GET",
                                 "application/x-www-form-urlencoded; charset=UTF-8",
                                 "6",
                                 true,
                                 true,
                                 true);

    private static final MethodType VERIFY_PHONE_NUMBER_JSON =
        MethodTypeBuilder.create("telephoneNumber/verify.json",
                                 "json",
                                 "ralnerex.restfulservices.url",
                                 "GET",
                                 "application/x-www-form-urlencoded; charset=UTF-8",
                                 "2",
                                 true,
                                 true,
                                 true);

    private static final MethodType UPLOAD_ADDRESS_BOOK_JSON =
        MethodTypeBuilder.create("addressBook/upload.json",
                                 "json",
                                 "ralnerex.restfulservices.url",
                                 "POST",
                                 true);

    private static final MethodType GET_VERIFIED_PHONE_NUMBERS_JSON =
        MethodTypeBuilder.create("telephoneNumber/verifiedNumbers.json",
                                 "json",
                                 "ralnerex.restfulservices.url",
                                 "GET",
                                 true,
                                 true,
                                 true);

    private static final MethodType VALIDATE_PHONE_NUMBERS_JSON =
        MethodTypeBuilder.create("services/validatePhoneNumbers.json",
                                 "json",
                                 "ralnerex.restfulservices.url",
                                 "POST",
                                 true,
                                 true,
                                 true);

    private static final MethodType INVITE_SMS_JSON =
        MethodTypeBuilder.create("invite/sms.json",
                                 "json",
                                 "ralnerex.restfulservices.url",
                                 "POST",
                                 "application/x-www-form-urlencoded; charset=UTF-8",
                                 "3",
                                 true,
                                 true,
                                 true);

    /**
     * Used only through getWaitingMessageCountInfo, which sends the session hash and hands back
     * the raw JSON body.
     */
    private static final MethodType GET_WAITING_MESSAGE_COUNT =
        MethodTypeBuilder.create("waitingMessageCount.json",
                                 "json",
                                 "ralnerex.restfulservices.url",
                                 "GET",
                                 "application/x-www-form-urlencoded; charset=UTF-8",
                                 "4",
                                 true,
                                 false,
                                 true,
                                 true);

    /**
     * Created in setupClientEventHandlers; one instance of each handler serves every message type
     * of its category.
     */
    private ContactMessageHandler contactMessageHandler;
    private ChatMessageHandler chatMessageHandler;
    private AccountMessageHandler accountMessageHandler;
    private ErrorMessageHandler errorMessageHandler;
    private GeneralMessageHandler generalMessageHandler;
    
    /**
     * Schedules or cancels message polling as the connection state changes; set in the constructor
     * and replaceable through setPollMessageChecker.
     */
    private PollMessageChecker pollMessageChecker;

    /**
     * Public entry point that supplies a fresh ClientSession. Java requires the call to the other
     * constructor to come first, so the null check runs only after that constructor has finished,
     * and then throws IllegalArgumentException.
     */
    public PingClient(Object persistenceClass) {
        this(new ClientSession(), persistenceClass);
        if (persistenceClass == null) {
            throw new IllegalArgumentException("PersistenceClass object must not be null");
        }
    }

    /**
     * Package-private so code in this package can supply its own session; a null persistenceClass
     * is accepted here and only skips loading the stored contact list.
     */
    PingClient(ClientSession clientSession, Object persistenceClass) {
        super(clientSession, persistenceClass);
        
        // The controls must be installed before the contact control is cast and used just below,
        // and the casts throughout this class assume these concrete control types.
        initControls(new PingContactControl(), new PingChatControl(), 
                     new PingAccountControl(), new MediaControl());
        
        if (persistenceClass != null) {
            ((PingContactControl)getContactControl()).syncFromFile();
        }
        
        // Created last, after the controls exist, because the checker receives this client.
        setPollMessageChecker(new PollMessageChecker(this));
    }
    
    /**
     * The checker must be non-null, since schedulePoll and connectionStateChanged call it without
     * a check.
     */
    public void setPollMessageChecker(PollMessageChecker pollMessageChecker) {
        this.pollMessageChecker = pollMessageChecker;
    }
    
    /**
     * Delegates to the current checker; connectionStateChanged makes the same call on
     * DISCONNECTED.
     */
    public void schedulePoll() {
        pollMessageChecker.schedulePoll();
    }

    /**
     * Maps each message type id to one of the category handlers, so contact, chat, account and
     * error messages each reach a single shared handler instance.
     */
    protected void setupClientEventHandlers(ClientMessageHandler clientEventHandler) {
        contactMessageHandler = new ContactMessageHandler(this);
        clientEventHandler.setMessageHandler(PingMessageType.CONTACT_ADD.type(), contactMessageHandler);
        clientEventHandler.setMessageHandler(PingMessageType.CONTACT_SUGGESTED.type(), contactMessageHandler);
        clientEventHandler.setMessageHandler(PingMessageType.CONTACT_UPDATE.type(), contactMessageHandler);
        clientEventHandler.setMessageHandler(PingMessageType.CONTACT_ACCEPT.type(), contactMessageHandler);
        clientEventHandler.setMessageHandler(PingMessageType.CONTACT_DELETE.type(), contactMessageHandler);
        clientEventHandler.setMessageHandler(PingMessageType.CONTACT_BLOCK.type(), contactMessageHandler);
        clientEventHandler.setMessageHandler(PingMessageType.CONTACT_UNBLOCK.type(), contactMessageHandler);
        clientEventHandler.setMessageHandler(PingMessageType.CONTACT_REJECT.type(), contactMessageHandler);
        clientEventHandler.setMessageHandler(PingMessageType.CONTACT_UNDELETE.type(), contactMessageHandler);
        clientEventHandler.setMessageHandler(PingMessageType.CONTACT_SESSION_INFO.type(), contactMessageHandler);
        clientEventHandler.setMessageHandler(PingMessageType.CONTACTS_DISCOVERY_RESULT.type(), contactMessageHandler);

        chatMessageHandler = new ChatMessageHandler(this);
        clientEventHandler.setMessageHandler(PingMessageType.CHAT_RECEIVED_MESSAGE.type(), chatMessageHandler);
        clientEventHandler.setMessageHandler(PingMessageType.CHAT_SENT_MESSAGE.type(), chatMessageHandler);
        clientEventHandler.setMessageHandler(PingMessageType.READ_MESSAGE.type(), chatMessageHandler);
        clientEventHandler.setMessageHandler(PingMessageType.TYPING_MESSAGE.type(), chatMessageHandler);
        clientEventHandler.setMessageHandler(PingMessageType.READ_REPLAY_MESSAGE.type(), chatMessageHandler);
        clientEventHandler.setMessageHandler(PingMessageType.CHAT_MEDIA_IMAGE_RECEIVED.type(), chatMessageHandler);
        clientEventHandler.setMessageHandler(PingMessageType.CHAT_MEDIA_IMAGE_SENT.type(), chatMessageHandler);
        clientEventHandler.setMessageHandler(PingMessageType.CHAT_MEDIA_VIDEO_RECEIVED.type(), chatMessageHandler);
        clientEventHandler.setMessageHandler(PingMessageType.CHAT_MEDIA_VIDEO_SENT.type(), chatMessageHandler);

        accountMessageHandler = new AccountMessageHandler(this);
        clientEventHandler.setMessageHandler(PingMessageType.PUSH_DESTINATION_DISABLED.type(), accountMessageHandler);
        clientEventHandler.setMessageHandler(PingMessageType.ACCOUNTS_MERGE_FINISHED.type(), accountMessageHandler);

        errorMessageHandler = new ErrorMessageHandler(this);
        clientEventHandler.setMessageHandler(PingMessageType.ERROR_INTERNAL_SERVER_ERROR.type(), errorMessageHandler);
        clientEventHandler.setMessageHandler(PingMessageType.ERROR_NOT_AUTHORIZED.type(), errorMessageHandler);
        clientEventHandler.setMessageHandler(PingMessageType.ERROR_PROTOCOL_NOT_UNDERSTOOD_BY_SERVER.type(), errorMessageHandler);
        clientEventHandler.setMessageHandler(PingMessageType.ERROR_PROTOCOL_NOT_UNDERSTOOD_BY_CLIENT.type(), errorMessageHandler);
        clientEventHandler.setMessageHandler(PingMessageType.ERROR_MESSAGE_UNDELIVERABLE.type(), errorMessageHandler);
        clientEventHandler.setMessageHandler(PingMessageType.ERROR_USER_DISCOVERY_FAILURE.type(), errorMessageHandler);
        clientEventHandler.setMessageHandler(PingMessageType.ERROR_CONTACT_LIST_OUT_OF_SYNC.type(), errorMessageHandler);
        clientEventHandler.setMessageHandler(PingMessageType.ERROR_PHONE_NUMBER_PURGED.type(), errorMessageHandler);
        clientEventHandler.setMessageHandler(PingMessageType.ERROR_MAINTENANCE_MODE.type(), errorMessageHandler);
        // Any message type without its own registration above is handed to the error handler.
        clientEventHandler.setUnknownMessageHandler(errorMessageHandler);

        generalMessageHandler = new GeneralMessageHandler(this);
    }

    /**
     * Runs on a new thread so the callback returns at once while contact work proceeds. Nothing
     * happens unless the event reports contacts out of sync. In that case a successful
     * authentication calls retrieveContacts(true), and any other outcome empties the local contact
     * list.
     */
    public void authenticationStateChanged(final AuthenticationEvent event) {
        new Thread() {
            public void run() {
                if (event.isContactsOutOfSync()) {
                    Hashtable eventParams = new Hashtable();
                    // The event is stored in its string form so the logger receives a plain text
                    // value.
                    eventParams.put("AuthenticationEvent", String.valueOf(event));
                    EventLogger.onEvent("ko on bind - contacts out of sync", eventParams);
                    if (AuthenticationEvent.Type.AUTHENTICATION_SUCCEED.equals(event.getType())) {
                        ((PingContactControl)getContactControl()).retrieveContacts(true);
                    } else {
                        ((PingContactControl)getContactControl()).clear();
                    }
                }
            }
        }.start();
    }

    /**
     * The base handling runs first. On CONNECTED, a missing PIN is fetched from user demographics
     * on a background thread and persisted, and polling is cancelled. On DISCONNECTED polling is
     * scheduled instead. Other statuses get only the base handling.
     */
    public void connectionStateChanged(ConnectionStatusChangedEvent event) {
        super.connectionStateChanged(event);
        if (event.getCurrent() == ConnectionStatus.CONNECTED) {
            if (getClientSession().getProperty(PROPERTY_USER_PIN) == null) {
                new Thread() {
                    public void run() {
                        try {
                            String pin = UDSHelper.getDemographicsValue("pin", getClientSession(), false);
                            getClientSession().setProperty(PROPERTY_USER_PIN, pin);
                            getClientSession().persist();
                        } catch (Exception e) {
                            Log.e(TAG, "Error while retrieving user pin.", e);
                        }
                    }
                }.start();
            }
            
            pollMessageChecker.cancelPoll();
        } else if (event.getCurrent() == ConnectionStatus.DISCONNECTED){
            pollMessageChecker.schedulePoll();
        }
    }

    /**
     * Clears the cached PIN before the base authorization and restores it only if that fails with
     * ProtocolException or IOException. Example: a session holding a PIN that authorizes
     * successfully ends with no PIN, so the following CONNECTED event looks it up again, while a
     * failed attempt leaves the old PIN in place. Runtime exceptions are not caught and leave the
     * PIN cleared.
     */
    public void authorize() throws IOException, ProtocolException {
        String userPin = getClientSession().getProperty(PROPERTY_USER_PIN);
        getClientSession().setProperty(PROPERTY_USER_PIN, null);
        try {
            super.authorize();
        } catch (ProtocolException pe) {
            getClientSession().setProperty(PROPERTY_USER_PIN, userPin);
            throw pe;
        } catch (IOException ioe) {
            getClientSession().setProperty(PROPERTY_USER_PIN, userPin);
            throw ioe;
        }
    }

    /**
     * Saves the contact list when the connection drops; the null check covers a disconnect that
     * happens before the controls exist.
     */
    protected void onDisconnected() {
        if (getContactControl() != null) {
            ((PingContactControl)getContactControl()).persist();
        }
    }

    /**
     * Adds to the base checks: a session that passes them but lacks the name or telephoneNumber
     * property is still rejected with code 503. uploadAddressBook is one place that stores both
     * properties.
     */
    public void verifySession() throws ClientVerificationException {
        super.verifySession();

        ClientSession session = getClientSession();
        
        // check for user name and phone number
        String userName = session.getProperty("name");
        String telephoneNumber = session.getProperty("telephoneNumber");
        if (userName == null || telephoneNumber == null) {
            throw new ClientVerificationException(503);
        }
    }

    /**
     * Asks the backend for a verification code bound to this client session and returns the code
     * itself. It returns null when the call yields no result or a non-ok one. The session must
     * hold a hash property, since Hashtable rejects null values.
     */
    public String requestClientVerificationCode(String telephoneNumber, boolean forcePurge)
            throws IOException, ProtocolException {
        Log.d(TAG, "Requesting client verification code from backend...");
        Hashtable parameters = new Hashtable();
        parameters.put("telephoneNumber", telephoneNumber);
        // The force flag travels as the text "true" or "false".
        parameters.put("force", String.valueOf(forcePurge));
        parameters.put("clientSessionHash", getClientSession().getProperty("hash"));
        RESTfulResult result = RESTfulServiceFactory.getRESTfulServiceFactory().
            callService(REQUEST_CLIENT_VERIFICATION_CODE_JSON, getClientSession(), parameters);
        return (result != null && result.isOk()) ? result.getString("code") : null;
    }

    /**
     * Same request without the session hash; the caller learns only whether the backend accepted
     * it.
     */
    public boolean requestVerificationCode(String telephoneNumber, boolean forcePurge)
            throws IOException, ProtocolException {
        Hashtable parameters = new Hashtable();
        parameters.put("telephoneNumber", telephoneNumber);
        parameters.put("force", String.valueOf(forcePurge));
        RESTfulResult result = RESTfulServiceFactory.getRESTfulServiceFactory().
            callService(REQUEST_VERIFICATION_CODE_JSON, getClientSession(), parameters);
        return (result != null && result.isOk());
    }

    /**
     * Submits the code the user received; the result is true only when the backend answers ok.
     */
    public boolean verifyTelephoneNumber(String telephoneNumber, String verificationCode)
            throws IOException, ProtocolException {
        Hashtable parameters = new Hashtable();
        parameters.put("telephoneNumber", telephoneNumber);
        parameters.put("verificationCode", verificationCode);
        RESTfulResult result = RESTfulServiceFactory.getRESTfulServiceFactory().
            callService(VERIFY_PHONE_NUMBER_JSON, getClientSession(), parameters);
        return (result != null && result.isOk());
    }

    /**
     * Shorthand for an upload that is not user-initiated, using the identity stored in the
     * session.
     */
    public String uploadAddressBook(ContactsProvider contacts)
            throws ProtocolException, IOException {
        return uploadAddressBook(contacts, false);
    }
    
    /**
     * Connects first, then takes the name and telephone number from the session; if either is
     * missing, the private overload throws IllegalArgumentException.
     */
    public String uploadAddressBook(ContactsProvider contacts, boolean userInitiated)
            throws ProtocolException, IOException {
        connectSynchronously();
        ClientSession session = getClientSession();
        String userName = session.getProperty("name");
        String telephoneNumber = session.getProperty("telephoneNumber");
        return uploadAddressBook(userName, telephoneNumber, contacts, userInitiated);
    }

    /**
     * For callers that supply the identity themselves; unlike the session-based overload, it does
     * not connect first.
     */
    public String uploadAddressBook(String userName, String telephoneNumber, ContactsProvider contacts)
            throws ProtocolException, IOException {
        return uploadAddressBook(userName, telephoneNumber, contacts, false);
    }
    
    /**
     * Uploads the address book in chunks unless its digest matches the stored one, and each failed
     * chunk clears the stored digest. Returns the message of the first successful chunk that
     * carries one, or null when nothing was uploaded or no chunk returned a message.
     */
    private String uploadAddressBook(String userName, String telephoneNumber,
                                     ContactsProvider contacts, boolean userInitiated)
            throws ProtocolException, IOException {
        if (userName == null || telephoneNumber == null || contacts == null) {
            throw new IllegalArgumentException("Upload addressbook requires username, phone number and contacts");
        }

        // get addressbook preprocessed into chunks
        Enumeration e = contacts.getVCards();

        // get old and new digest of contact list
        String storedDigest = getClientSession().getProperty(PROPERTY_ADDRESSBOOK_DIGEST);
        String lastDigest = contacts.getLastDigest();
        String message = null;
        Log.d(TAG, "Checking for address book upload...");
        // A null digest never matches, so an address book without a digest is always uploaded.
        // Example: stored "x" and last "x" skips the upload, while stored null and last "x"
        // uploads.
        if (lastDigest != null && lastDigest.equals(storedDigest)) {
            // nothing changed, done;
            Log.d(TAG, "Contact list has not changed, no need to upload address book");
            // Listeners are still notified with a ContactDiscoveryEvent carrying true, although no
            // request was sent.
            getContactControl().notifyStateChanged(new ContactDiscoveryEvent(true));
        } else {
            // persist name and phone number in the client session
            getClientSession().setProperty("name", userName);
            // Persisted before the first chunk, so the session keeps the identity and the new
            // digest; a later chunk failure clears only the digest.
            getClientSession().setProperty("telephoneNumber", telephoneNumber);
            getClientSession().setProperty(PROPERTY_ADDRESSBOOK_DIGEST, lastDigest);
            getClientSession().persist();

            // upload all chunks of the contacts list
            do {
                String vCardData = null;

                if (e.hasMoreElements()) {
                    vCardData = (String) e.nextElement();
                } else {
                    vCardData = contacts.getEmptyVCards();
                }

                Log.d(TAG, "uploading addressbook...");
                Hashtable parameters = new Hashtable();
                parameters.put("name", userName);
                parameters.put("telephoneNumber", telephoneNumber);
                parameters.put("xmlAddressBook", vCardData);
                RESTfulResult result = RESTfulServiceFactory.getRESTfulServiceFactory()
                        .callService(UPLOAD_ADDRESS_BOOK_JSON, getClientSession(), parameters);
                // A failed chunk does not stop the loop; the remaining chunks are still sent.
                if (result != null && result.isOk()) {
                    if (!userInitiated) {
                        // don't notify contact control if this was a user initiated request
                        String cid = result.getCid();
                        ((PingContactControl)getContactControl()).addCIDToInitiatedContactRequests(cid);
                    }
                    // Only the first non-null message is kept; messages from later chunks are
                    // ignored.
                    if (message == null) message = result.getString("message");
                } else {
                    // Clearing the digest makes the next upload attempt run even when the contacts
                    // have not changed since.
                    getClientSession().setProperty(PROPERTY_ADDRESSBOOK_DIGEST, null);
                    getClientSession().persist();                        
                }
            } while (e.hasMoreElements());
            Log.d(TAG, "uploading addressbook.done; message: " + message);
        }

        return message;
    }

    /**
     * Returns a list with the verified phone numbers.
     */
    public Vector getVerifiedNumbers() throws ProtocolException, IOException {
        // Connects first, then expects a JSON object whose tel array holds the numbers as strings;
        // a JSON parse failure is rethrown as IOException.
        connectSynchronously();
        Vector list = new Vector();
        RESTfulResult result = RESTfulServiceFactory.getRESTfulServiceFactory().
            callService(GET_VERIFIED_PHONE_NUMBERS_JSON, getClientSession());
        JSONTokener tokener = new JSONTokener(result.getResult());
        try {
            JSONArray numbers = ((JSONObject)tokener.nextValue()).getJSONArray("tel");

            for (int i = 0; i < numbers.length(); i++) {
                list.addElement(numbers.getString(i));
            }

            return list;
        } catch (JSONException e) {
            throw new IOException("Error parsing JSON on getVerifiedNumbers() call.");
        }
    }

    /**
     * Validate each phone number that is passed in as argument of the method
     * against servers. It returns a Vector with valid phone numbers, in the
     * order of the input array of phone numbers.
     *
     * @param phoneNumbers phone numbers to validate
     * @param defaultRegion default region of the phone numbers
     * @return vector with validated phone numbers; invalid numbers are left out
     */
    public Vector validatePhoneNumbers(String[] phoneNumbers, String defaultRegion) 
        throws ProtocolException, IOException {
        // A null or empty array is rejected before any network work starts.
        if (phoneNumbers == null || phoneNumbers.length == 0) {
            throw new IllegalArgumentException("Can't validate without phone numbers");
        }
        
        // Example: {"a", "b"} joins to "a,b". defaultRegion must be non-null, because Hashtable
        // rejects null values.
        String numbers = Utilities.join(',', phoneNumbers);
        Log.d(TAG, "Validating phone numbers: " + numbers);
        Log.d(TAG, "Phone number region: " + defaultRegion);
        Hashtable params = new Hashtable();
        params.put("telephoneNumbers", numbers);
        params.put("defaultRegion", defaultRegion);
        connectSynchronously();
        
        RESTfulResult result = RESTfulServiceFactory.getRESTfulServiceFactory().
            callService(VALIDATE_PHONE_NUMBERS_JSON, getClientSession(), params);

        // A reply that is not valid JSON is logged and yields an empty vector rather than an
        // exception.
        JSONObject responseObject = null;
        try {
            responseObject = new JSONObject(result.getResult());
        } catch (JSONException e) {
            Log.e(TAG, "Invalid JSON Response: " + result.getResult(), e);
        }
        Vector validatedNumbers = new Vector();
        if (responseObject != null) {
            JSONObject validatedJSONNumbers = null;
            try {
                validatedJSONNumbers = responseObject.getJSONObject("validatedNumbers");
            } catch (JSONException e) {
                // ignore
            }
            // The reply maps each input number, exactly as sent, to its validated form, and inputs
            // without an entry are logged and left out. Example: inputs a and b with
            // validatedNumbers {"a":"A"} give [A]. An input that occurs twice appears once per
            // occurrence.
            if (validatedJSONNumbers != null) {
                for (int i = 0; i < phoneNumbers.length; i++) {
                    try {
                        String string = validatedJSONNumbers.getString(phoneNumbers[i]);
                        validatedNumbers.addElement(string);
                    } catch (JSONException e) {
                        Log.i(TAG, "Invalid number: " + phoneNumbers[i]);
                    }
                }
            }
        }
        return validatedNumbers;
    }

    
    /**
     * Sends SMS invitations to the given numbers and returns those not listed under
     * invitationErrors in the reply, in input order. A body that is not valid JSON becomes
     * IOException.
     */
    public String[] inviteContactBySMS(String[] contactNumbers) 
        throws ProtocolException, IOException {
        
        if (contactNumbers == null || contactNumbers.length == 0) {
            throw new IllegalArgumentException("Can't invite without phone numbers");
        }

        String numbers = Utilities.join(',', contactNumbers);
        Log.d(TAG, "Inviting contact by sms: " + numbers);
        // The request carries the user's name, the phone number from the session when it is known,
        // and the comma-joined invitee list.
        Hashtable params = prepareInviteParams(InvitationControl.InvitationType.PHONEBOOK, numbers);
        connectSynchronously();
        
        RESTfulResult result = RESTfulServiceFactory.getRESTfulServiceFactory().
            callService(INVITE_SMS_JSON, getClientSession(), params);
        JSONObject responseObject = null;
        try {
            responseObject = new JSONObject(result.getResult());
        } catch (JSONException e) {
            throw new IOException("Error parsing JSON on inviteContactBySMS() call.");
        }
        JSONObject invitationErrors = null;
        try {
            invitationErrors = responseObject.getJSONObject("invitationErrors");
        } catch (JSONException e) {
            // ignore
        }

        String[] succeededNumbers;
        // With no error object, or an empty one, the input array itself is returned rather than a
        // copy.
        if (invitationErrors == null || invitationErrors.length() == 0) {
            succeededNumbers = contactNumbers;
        } else {
            Vector okNumbersVector = new Vector();
            String contactNumber;
            // A number counts as succeeded when invitationErrors has no object under it. Example:
            // inputs a, b and c with errors {"b":{...}} return [a, c].
            for (int i=0; i<contactNumbers.length; i++) {
                contactNumber = contactNumbers[i];
                try {
                    invitationErrors.getJSONObject(contactNumber);
                } catch (JSONException e) {
                    okNumbersVector.addElement(contactNumber);
                }
            }
            succeededNumbers = new String[okNumbersVector.size()];
            okNumbersVector.copyInto(succeededNumbers);
        }
        return succeededNumbers;
    }

    /**
     * Registers a Facebook identity through the base class. Error id 112 calls mergeWithOldAccount
     * with these credentials instead of failing, and any other protocol error is rethrown.
     */
    public void registerFacebook(String facebookId, String accessToken) 
        throws IOException, ProtocolException {
        
        try {
            super.registerFacebook(facebookId, accessToken);
        } catch (ProtocolException e) {
            if (e.getErrorId() == 112) {
                EventLogger.onEvent("Merge with old account");
                mergeWithOldAccount("facebook", facebookId, accessToken);
            } else {
                throw e;
            }
        }
    }
    
    /**
     * Authorizes once with the old credentials only to read the access token they produce, then
     * restores the current credentials in finally so a failure cannot leave the session switched.
     * It then authorizes and connects as the current account and, if a token was obtained, starts
     * the merge through the account control. If the first authorize throws, the exception
     * propagates after the restore and no merge starts.
     */
    private void mergeWithOldAccount(String oldCredentialType, String oldKey, String oldSecret)
            throws IOException, ProtocolException {
        String oldAccessToken = null;
        // The current credentials are read before updateCredentials overwrites them, so the
        // finally block can put them back.
        String currentCredentialType = getClientSession().getProperty("Client.credential_type");
        String currentKey = getClientSession().getProperty("key");
        String currentSecret = getClientSession().getProperty("secret");

        // get access token to old account
        try {
            updateCredentials(oldCredentialType, oldKey, oldSecret);
            authorize();
            oldAccessToken = getClientSession().getProperty("access_token");
        } finally {
            // restore current credentials
            updateCredentials(currentCredentialType, currentKey, currentSecret);
        }
        authorize();
        connectSynchronously();
        
        if (oldAccessToken != null) {
            ((PingAccountControl)getAccountControl()).startMerge(oldAccessToken);
        }
    }
    
    /**
     * Returns the raw JSON body, or null for a missing or non-ok result, leaving parsing to the
     * caller.
     */
    private String getWaitingMessageCountInfo() throws ProtocolException, IOException {
        Hashtable parameters = new Hashtable();
        parameters.put("clientSessionHash", getClientSession().getProperty("hash"));
        RESTfulResult result = RESTfulServiceFactory.getRESTfulServiceFactory().
            callService(GET_WAITING_MESSAGE_COUNT, getClientSession(), parameters);
        return (result != null && result.isOk()) ? result.getResult() : null;
    }
    
    /**
     * Reads one count, stored as a string under the message type id; an absent key counts as 0. A
     * non-numeric value makes Integer.parseInt throw NumberFormatException, which is not a
     * JSONException.
     */
    private int getUnsentMessagesCount(JSONObject parent, int messagesType) throws JSONException {
        String key = String.valueOf(messagesType);
        return parent.has(key) ? Integer.parseInt(parent.getString(key)) : 0;
    }

    /**
     * Adds the unsent and unacked sections of messageCount. Example: unsent {typeA:"2"} and
     * unacked {typeB:"3"} give 5. A JSON error keeps the total built so far, so a missing unacked
     * section returns the unsent count alone, and a null reply gives 0.
     */
    public int getWaitingChatMessageCount() throws ProtocolException, IOException {
        int pendingCount = 0;
        String info = getWaitingMessageCountInfo();
        if (info != null) {
            try {
                JSONObject jsonObject = new JSONObject(info).getJSONObject("messageCount");
                pendingCount += getUnsentMessagesCount(jsonObject);
                pendingCount += getUnackedMessagesCount(jsonObject);
            } catch (JSONException e) {
                // ignore
            }
        }
        return pendingCount;
    }
    
    private int getUnsentMessagesCount(JSONObject parent) throws JSONException {
        return getMessageCountFromJSON(parent, "unsent");
    }

    private int getUnackedMessagesCount(JSONObject parent) throws JSONException {
        return getMessageCountFromJSON(parent, "unacked");
    }
    
    /**
     * Sums the counts for the received chat, image, audio and video message types within one
     * section; a missing section throws JSONException to the caller.
     */
    private int getMessageCountFromJSON(JSONObject parent, String section) throws JSONException {
        JSONObject jsonSection = parent.getJSONObject(section);
        int result = getUnsentMessagesCount(jsonSection, PingMessageType.CHAT_RECEIVED_MESSAGE.type());
        result += getUnsentMessagesCount(jsonSection, PingMessageType.CHAT_MEDIA_IMAGE_RECEIVED.type());
        result += getUnsentMessagesCount(jsonSection, PingMessageType.CHAT_MEDIA_AUDIO_RECEIVED.type());
        result += getUnsentMessagesCount(jsonSection, PingMessageType.CHAT_MEDIA_VIDEO_RECEIVED.type());
        return result;
    }

    /**
     * Builds invitation parameters from the session identity. Only the PHONEBOOK type is
     * supported, and any other type throws IllegalArgumentException. The session must hold a name,
     * since Hashtable rejects null values, while a missing phone number is simply left out.
     */
    private Hashtable prepareInviteParams(InvitationControl.InvitationType invitationType, String value) {
        Hashtable parameters = new Hashtable();
        ClientSession session = getClientSession();
        String userName = session.getProperty("name");
        String telephoneNumber = session.getProperty("telephoneNumber");
        parameters.put("name", userName);
        if (telephoneNumber != null)
            parameters.put("telephoneNumber", telephoneNumber);

        if (invitationType == InvitationControl.InvitationType.PHONEBOOK) {
            parameters.put("inviteeTelephoneNumbers", value);
        } else {
            throw new IllegalArgumentException("Unsupported invitation type: " + invitationType);
        }
        return parameters;
    }

}
