package com.ralnerex.sdk;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.ralnerex.android.sync.Clock;
import com.ralnerex.android.xms.forwarding.SmsForwarding;
import com.ralnerex.sdk.control.AccountControl;
import com.ralnerex.sdk.control.AuthenticationEventListener;
import com.ralnerex.sdk.control.ChatControl;
import com.ralnerex.sdk.control.ClientEventListener;
import com.ralnerex.sdk.control.ContactControl;
import com.ralnerex.sdk.control.EventDispatcher;
import com.ralnerex.sdk.control.LocationSharer;
import com.ralnerex.sdk.control.MediaUploader;
import com.ralnerex.sdk.control.WidgetController;
import com.ralnerex.sdk.events.ClientEvent;
import com.ralnerex.sdk.events.ConnectionStatusEvent;
import com.ralnerex.sdk.events.ChatMessageHandler;
import com.ralnerex.sdk.events.ContactMessageHandler;
import com.ralnerex.sdk.events.DiscoveryEvent;
import com.ralnerex.sdk.events.ErrorMessageHandler;
import com.ralnerex.sdk.events.GroupChatEventHandler;
import com.ralnerex.sdk.events.NearbyUserEventHandler;
import com.ralnerex.sdk.events.PushEventHandler;
import com.ralnerex.sdk.events2.BusProvider;
import com.ralnerex.sdk.favorites.ProfileSettings;
import com.ralnerex.sdk.media.PersistenceHelpers;
import com.ralnerex.sdk.network.ApiEndpoint;
import com.ralnerex.sdk.network.ApiEndpointBuilder;
import com.ralnerex.sdk.network.BaseCommunicator;
import com.ralnerex.sdk.network.ConnectionController;
import com.ralnerex.sdk.network.ConnectionStatus;
import com.ralnerex.sdk.network.RestServiceCaller;
import com.ralnerex.sdk.network.RestfulResult;
import com.ralnerex.sdk.poll.ClientMessageChecker;
import com.ralnerex.util.ErrorReporter;
import com.ralnerex.util.Log2;
import com.ralnerex.util.Marker;
import com.ralnerex.util.StringUtils;
import com.ralnerex.util.TaskExecutor;
import com.ralnerex.util.TaskExecutor2;
import com.squareup.otto.Subscribe;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * Instances of this class can access RalneRex services.
 */
public final class Client extends EventDispatcher<ClientEventListener, ClientEvent> {
    private static final ApiEndpoint requestVerificationCodeRequest = new ApiEndpointBuilder("telephoneNumber/requestVerificationCode.json", "ralnerex.restfulservices.url", "GET")
            .setApiVersion("5")
            .build();
    private static final ApiEndpoint requestClientVerificationCodeRequest = new ApiEndpointBuilder("telephoneNumber/requestClientVerificationCode.json", "ralnerex.restfulservices.url", "GET")
            .setApiVersion("6")
            .build();
    private static final ApiEndpoint verifyNumberRequest = new ApiEndpointBuilder("telephoneNumber/verify.json", "ralnerex.restfulservices.url", "GET")
            .setApiVersion("2")
            .build();
    private static final ApiEndpoint directVerificationRequest = new ApiEndpointBuilder("telephoneNumber/directVerification.json", "ralnerex.restfulservices.url", "GET")
            .setApiVersion("10")
            .build();
    private static final ApiEndpoint uploadAddressBookRequest = new ApiEndpointBuilder("addressBook/upload.json", "ralnerex.restfulservices.url", "POST")
            .requireAuth(true)
            .build();
    private static final ApiEndpoint verifiedNumbersRequest = new ApiEndpointBuilder("telephoneNumber/verifiedNumbers.json", "ralnerex.restfulservices.url", "GET")
            .build();
    private static final ApiEndpoint validatePhoneNumbersRequest = new ApiEndpointBuilder("services/validatePhoneNumbers.json", "ralnerex.restfulservices.url", "POST")
            .setCacheOptions(true, false)
            .build();
    private static final ApiEndpoint waitingMessageCountRequest = new ApiEndpointBuilder("waitingMessageCount.json", "ralnerex.restfulservices.url", "GET")
            .setApiVersion("4")
            .requireAuth(true)
            .build();
    private static final ApiEndpoint webLoginCodeRequest = new ApiEndpointBuilder("weblogin/getcode.json", "ralnerex.restfulservices.url", "POST")
            .setApiVersion("16")
            .build();
    private static final ApiEndpoint contactsPushSettingsRequest = new ApiEndpointBuilder("push/settings/contacts.json", "ralnerex.restfulservices.url", "GET")
            .setApiVersion("35")
            .build();
    private final ClientSession session;
    /**
     * Monitor shared by connectSynchronously and connectionStatusChanged; the zero-length array
     * serves only as a lock object.
     */
    protected final byte[] lock = new byte[0];
    private final ContactControl networkController;
    private final ChatControl credentialControl;
    private final AccountControl sessionControl;
    private final MediaUploader statusControl;
    private final LocationSharer notificationControl;
    private final WidgetController settingsControl;
    private final Context context;
    private final MessageRouter eventRouter;
    private final ProfileSettings eventBus;
    private final Marker executor;
    private ErrorFilter listener;
    final ConnectionController networkManager;
    AuthenticationEventListener controlObserver = new AuthenticationListener(this);
    private ClientMessageChecker pollMessageChecker;

    public ProfileSettings getEventBus() {
        return eventBus;
    }

    public void setPollMessageChecker(final ClientMessageChecker pollMessageChecker) {
        if (null == pollMessageChecker) {
            throw new IllegalArgumentException("PollMessageChecker must not be null");
        }
        this.pollMessageChecker = pollMessageChecker;
    }

    public void startPolling() {
        if (session.getValue("hash")!=null) {
            pollMessageChecker.schedulePoll();
        }
    }

    public void stopPolling() {
        if (session.getValue("hash")!=null) {
            pollMessageChecker.checkForMessages();
        }
    }

    @Subscribe
    public void connectionStatusChanged(final ConnectionStatusEvent e) {
        if (e.getNewStatus()== ConnectionStatus.CONNECTED) {
            // Wakes threads blocked in connectSynchronously; it must notify on the same lock they
            // wait on.
            synchronized (lock) {
                lock.notifyAll();
            }
            // PinRetrievalTask runs only when no PIN is stored yet.
            if (session.getValue("com.ralnerex.xms.USER_PIN") == null) {
                TaskExecutor.getInstance().submit(new PinRetrievalTask(this));
            }
            // Polling stays cancelled while connected; the disconnect branch restarts it.
            pollMessageChecker.cancelPoll();
        } else if (e.getNewStatus()==ConnectionStatus.DISCONNECTED) {
            // Contacts are saved only on a real transition into DISCONNECTED, not on a repeated
            // DISCONNECTED event.
            if (e.getOldStatus()!=ConnectionStatus.DISCONNECTED && networkController !=null) {
                networkController.saveContacts();
            }
            // Resumes polling only if a session hash exists, as checked in startPolling.
            startPolling();
        }

    }

    /**
     * Creates a new Client instance with default resource factories.
     *
     * @param context containing the resources, the client will know about.
     */
    public Client(final Context context) {
        this(new ControlFactory(), context);
    }

    /**
     * Creates a new Client instance with an injected resource factory.
     *
     * @param fact resource factory the client will use to create itself.
     * @param context containing the resources, the client will know about.
     */
    public Client(ControlFactory fact, final Context context) {
        if (context == null) throw new IllegalArgumentException("PersistenceClass object must not be null");

        BusProvider.getBus().b(this);

        session = new ClientSession(context);
        this.context = context;

        eventBus = new ProfileSettings(this);
        executor = new TaskExecutor2("Client-Executor");
        PersistenceHelpers.createPersistenceHelper(this.context);

        this.session.loadProperties();
        eventRouter = new MessageRouter();
        eventRouter.setClient(this);
        networkController = fact.createControl(this.context);
        networkController.setClient(this);
        credentialControl = fact.createDefaultControl();
        credentialControl.setClient(this);
        sessionControl = new AccountControl();
        sessionControl.setClient(this);
        statusControl = new MediaUploader();
        statusControl.setClient(this);

        // The chat control's listener is shared with the media uploader only when one exists;
        // otherwise it is left unset here.
        if (credentialControl.getListener() != null) {
            statusControl.addListener(credentialControl.getListener());
        }

        notificationControl = fact.createLocationSharer(this.context);
        settingsControl = new WidgetController(this);


        final ContactMessageHandler contacts = new ContactMessageHandler(this);
        eventRouter.addHandler(EventCode.code100.getCode(), contacts);
        eventRouter.addHandler(EventCode.code101.getCode(), contacts);
        eventRouter.addHandler(EventCode.code102.getCode(), contacts);
        eventRouter.addHandler(EventCode.code103.getCode(), contacts);
        eventRouter.addHandler(EventCode.code104.getCode(), contacts);
        eventRouter.addHandler(EventCode.code105.getCode(), contacts);
        eventRouter.addHandler(EventCode.code106.getCode(), contacts);
        eventRouter.addHandler(EventCode.code107.getCode(), contacts);
        eventRouter.addHandler(EventCode.code108.getCode(), contacts);
        eventRouter.addHandler(EventCode.code300.getCode(), contacts);
        eventRouter.addHandler(EventCode.code301.getCode(), contacts);
        eventRouter.addHandler(EventCode.code317.getCode(), contacts);
        eventRouter.addHandler(EventCode.code109.getCode(), contacts);

        final ChatMessageHandler chats = new ChatMessageHandler(this);
        eventRouter.addHandler(EventCode.code200.getCode(), chats);
        eventRouter.addHandler(EventCode.code201.getCode(), chats);
        eventRouter.addHandler(EventCode.code202.getCode(), chats);
        eventRouter.addHandler(EventCode.code203.getCode(), chats);
        eventRouter.addHandler(EventCode.code204.getCode(), chats);
        eventRouter.addHandler(EventCode.code210.getCode(), chats);
        eventRouter.addHandler(EventCode.code211.getCode(), chats);
        eventRouter.addHandler(EventCode.code230.getCode(), chats);
        eventRouter.addHandler(EventCode.code231.getCode(), chats);
        eventRouter.addHandler(EventCode.code241.getCode(), chats);
        eventRouter.addHandler(EventCode.code240.getCode(), chats);
        eventRouter.addHandler(EventCode.code251.getCode(), chats);
        eventRouter.addHandler(EventCode.code250.getCode(), chats);
        eventRouter.addHandler(EventCode.code290.getCode(), chats);
        eventRouter.addHandler(EventCode.code291.getCode(), chats);

        final GroupChatEventHandler groupChats = new GroupChatEventHandler(this);
        eventRouter.addHandler(EventCode.code600.getCode(), groupChats);
        eventRouter.addHandler(EventCode.code601.getCode(), groupChats);
        eventRouter.addHandler(EventCode.code602.getCode(), groupChats);

        // These codes in the chat range go to the group chat handler, not to chats.
        eventRouter.addHandler(EventCode.code205.getCode(), groupChats);
        eventRouter.addHandler(EventCode.code215.getCode(), groupChats);
        eventRouter.addHandler(EventCode.code235.getCode(), groupChats);
        eventRouter.addHandler(EventCode.code225.getCode(), groupChats);
        eventRouter.addHandler(EventCode.code245.getCode(), groupChats);
        eventRouter.addHandler(EventCode.code255.getCode(), groupChats);
        eventRouter.addHandler(EventCode.code271.getCode(), groupChats);
        eventRouter.addHandler(EventCode.code281.getCode(), groupChats);
        eventRouter.addHandler(EventCode.code275.getCode(), groupChats);
        eventRouter.addHandler(EventCode.code285.getCode(), groupChats);
        eventRouter.addHandler(EventCode.code518.getCode(), groupChats);
        eventRouter.addHandler(EventCode.code295.getCode(), groupChats);

        final PushEventHandler push = new PushEventHandler(this);
        eventRouter.addHandler(EventCode.code302.getCode(), push);
        eventRouter.addHandler(EventCode.code303.getCode(), push);
        eventRouter.addHandler(EventCode.code314.getCode(), push);

        final NearbyUserEventHandler nearby = new NearbyUserEventHandler(this);
        eventRouter.addHandler(EventCode.code390.getCode(), nearby);

        final ErrorMessageHandler errors = new ErrorMessageHandler(this);
        eventRouter.addHandler(EventCode.code500.getCode(), errors);
        eventRouter.addHandler(EventCode.code501.getCode(), errors);
        eventRouter.addHandler(EventCode.code502.getCode(), errors);
        eventRouter.addHandler(EventCode.code503.getCode(), errors);
        eventRouter.addHandler(EventCode.code504.getCode(), errors);
        eventRouter.addHandler(EventCode.code505.getCode(), errors);
        eventRouter.addHandler(EventCode.code506.getCode(), errors);
        eventRouter.addHandler(EventCode.code507.getCode(), errors);
        eventRouter.addHandler(EventCode.code511.getCode(), errors);
        eventRouter.addHandler(EventCode.code512.getCode(), errors);
        eventRouter.addHandler(EventCode.code513.getCode(), errors);
        eventRouter.addHandler(EventCode.code514.getCode(), errors);
        eventRouter.addHandler(EventCode.code515.getCode(), errors);

        eventRouter.setNext(errors);
        networkManager = new BaseCommunicator(session, eventRouter, sessionControl);
        networkController.addListener(credentialControl);
        sessionControl.addListener(controlObserver);

        // Set last. connectionStatusChanged and startPolling use the checker without a null check,
        // so it must be in place before any status event.
        setPollMessageChecker(new ClientMessageChecker(this));
    }

    /**
     * Revokes user credentials and forces reauthentication.
     * The previous user pin is restored if this fails.
     */
    public void logOut() throws IOException {
        // The PIN is captured first so that every failure below, unchecked ones included, can put
        // it back before the rethrow.
        final String uuid = session.getValue("com.ralnerex.xms.USER_PIN");
        try {
            // Cleared before the disconnect and authorize calls. The next CONNECTED event then
            // finds no PIN and submits PinRetrievalTask.
            session.setString("com.ralnerex.xms.USER_PIN", null);
            disconnectNetwork();
            RestServiceCaller.getInstance().authorize();
        } catch (Throwable throwable) {
            session.setString("com.ralnerex.xms.USER_PIN", uuid);
            throw throwable;
        }
    }

    /**
     * Performs a sanity check on the existing login credentials.
     * Throws error 501 when credentials exist but there is no access token, 502 when there is no access token
     * and the credentials are incomplete, and 503 when the user name or telephone number is missing.
     */
    public void checkCredentials() {
        try {
            // The access token is checked first, so a session without one never reaches the 503
            // check.
            if (session.getValue("access_token") == null) {
                final String type = session.getValue("Client.credential_type");
                final String key = session.getValue("key");
                final String secret = session.getValue("secret");
                if (type == null || key == null || secret == null) {
                    throw new ErrorCodeException(ClientVerificationException.LOGIN_NO_CREDENTIALS);
                } else {
                    throw new ErrorCodeException(ClientVerificationException.LOGIN_NO_ACCESSTOKEN);
                }
            }
            final String name = getUserName();
            final String phone = session.getValue("telephoneNumber");
            if (name == null || phone == null) {
                throw new ErrorCodeException(ClientVerificationException.LOGIN_MISSING_USERINFO);
            }
        } catch (final Exception e) {
            // Every exception, the ErrorCodeExceptions above included, is rethrown unchanged
            // without being declared.
            throw Client.<RuntimeException>sneakyThrow(e);
        }
    }

    /**
     * Requests a client verification code for the given telephone number.
     *
     * @param telephoneNumber the telephone number to verify.
     * @param overwriteSimIdentifier sent to the backend as the force flag.
     * @return the verification code, or null if the request did not succeed.
     */
    public String requestClientVerificationCode(
            final String telephoneNumber,
            final boolean overwriteSimIdentifier
    ) throws IOException {
        Log2.debug("Client", "Requesting client verification code from backend...");

        final String clientSessionHash = session.getValue("hash");

        final Hashtable req = new Hashtable();
        req.put("telephoneNumber", telephoneNumber);
        req.put("force", String.valueOf(overwriteSimIdentifier));
        // Hashtable rejects null values, so the session must already hold a hash; the same rule
        // applies to the other Hashtable requests.
        req.put("clientSessionHash", clientSessionHash);

        final RestfulResult res = RestServiceCaller.getInstance().callService4(requestClientVerificationCodeRequest, req);
        if (res != null && res.isOk()) {
            return res.getValue("code");
        } else {
            return null;
        }
    }

    /**
     * Requests an SMS verification code for the specified phone number.
     *
     * @param telephoneNumber telephone number
     * @param overwriteSimIdentifier sent to the backend as the force flag.
     * @return <code>true</code> if successful, <code>false</code> otherwise
     */
    public boolean requestVerificationCode(String telephoneNumber, boolean overwriteSimIdentifier) throws IOException {
        final String clientSessionHash = session.getValue("hash");

        final Hashtable req = new Hashtable();
        req.put("telephoneNumber", telephoneNumber);
        req.put("force", String.valueOf(overwriteSimIdentifier));
        req.put("clientSessionHash", clientSessionHash);
        final RestfulResult res = RestServiceCaller.getInstance().callService4(requestVerificationCodeRequest, req);
        return (res != null && res.isOk());
    }

    /**
     * Verifies a telephone number with the code that was sent to it.
     *
     * @param phoneNumber             the telephone number to verify.
     * @param verificationCode the code that is send to the phone number to verify.
     * @return <code>true</code> if the verification succeeded
     */
    public static boolean verifyPhoneNumber(String phoneNumber, String verificationCode) throws IOException {
        final Hashtable<String, String> req = new Hashtable<String, String>();
        req.put("telephoneNumber", phoneNumber);
        req.put("verificationCode", verificationCode);
        final RestfulResult res = RestServiceCaller.getInstance().callService4(verifyNumberRequest, req);
        SmsForwarding.applyServerResponse(res);
        return (res != null && res.isOk());
    }


    /**
     * Verifies a telephone number directly, without a verification code.
     * On success the number is stored in the session.
     *
     * @param phoneNumber the telephone number to verify.
     * @return <code>true</code> if the number was verified; <code>false</code> on error 342 or an unsuccessful response.
     */
    public boolean verifyDirectly(String phoneNumber) {
        boolean isOk = false;
        final Hashtable<String, String> req = new Hashtable<String, String>();
        req.put("telephoneNumber", phoneNumber);
        RestfulResult res = null;
        try {
            res = RestServiceCaller.getInstance().callService4(directVerificationRequest, req);
        } catch (final Exception e) {
            // only error 342 is swallowed, everything else is passed on
            if (!(e instanceof ProtocolException2) || ((ProtocolException2) e).getErrorId() != 342) {
                // Any other exception leaves unchanged, checked ones included, without being
                // declared.
                throw Client.<RuntimeException>sneakyThrow(e);
            }
            isOk = false;
        }
        if (res != null) {
            isOk = res.isOk();
        }
        if (isOk) {
            // The number is stored and committed only after a successful verification.
            session.setString("telephoneNumber", phoneNumber);
            ClientSession.commitEdits();
        }
        return isOk;
    }

    /**
     * Connects and uploads the device address book to ralnerex.
     *
     * @return the message of the first uploaded chunk, or null if nothing was uploaded.
     */
    public String syncAddressBook(final DigestChunker book, boolean storeCid) throws ProtocolException2, IOException {
        connectSynchronously();
        return uploadAddressBookChunks(getUserName(), session.getValue("telephoneNumber"), book, true);
    }

    public String uploadAddressBook(
            final String name,
            final String telephoneNumber,
            final DigestChunker book
    ) throws IOException {
        return uploadAddressBookChunks(name, telephoneNumber, book, false);
    }


    private String uploadAddressBookChunks(
            final String name,
            final String telephoneNumber,
            final DigestChunker book,
            final boolean storeCid
    ) throws IOException {
        if (name == null || telephoneNumber == null || book == null) throw new IllegalArgumentException("Upload addressbook requires username, phone number and contacts");
        final Enumeration chunks = book.enumerateChunks();

        String pollToken = null;
        final String before = session.getValue("com.ralnerex.sdk.Client.ADDRESSBOOK_DIGEST");
        final String now = book.getLastDigest();
        Log2.debug("Client", "Checking for address book upload...");
        // A null digest always triggers an upload; otherwise the upload runs only when the digest
        // differs from the last stored one.
        if (now == null || !now.equals(before)) {
            session.setString("name", name);
            session.setString("telephoneNumber", telephoneNumber);
            Log2.debug("Client", "Changing the Address Book digest...");
            // The new digest is stored and committed before any chunk is sent. A failing chunk
            // clears it again below, so the next call uploads everything once more.
            session.setString("com.ralnerex.sdk.Client.ADDRESSBOOK_DIGEST", now);
            ClientSession.commitEdits();
            // A do-while, so at least one request is always sent: a book with no chunks uploads an
            // empty vcards document.
            do {
                final String uploadXml;
                if (chunks.hasMoreElements()) {
                    uploadXml = (String) chunks.nextElement();
                } else {
                    uploadXml = "<?xml version='1.0' encoding='UTF-8' standalone='yes'?><vcards xmlns=\"urn:ietf:params:xml:ns:vcard-4.0\"/>";
                }

                Log2.debug("Client", "uploading addressbook...");

                final Hashtable req = new Hashtable();
                req.put("name", name);
                req.put("telephoneNumber", telephoneNumber);
                req.put("xmlAddressBook", uploadXml);

                // without the flag, every chunk carries a generated cid that is registered as pending
                if (!storeCid) {
                    final String genCid = Action.generateId();
                    req.put("cid", genCid);
                    networkController.addPendingRequest(genCid);
                }

                RestfulResult res = null;
                try {
                    res = RestServiceCaller.getInstance().callService4(uploadAddressBookRequest, req);
                } finally {
                    // Done in finally so the digest is also cleared when callService4 throws. A
                    // later successful chunk does not restore it.
                    if (res == null || !res.isOk()) {
                        session.putString("com.ralnerex.sdk.Client.ADDRESSBOOK_DIGEST", null);
                        ClientSession.commitEdits();
                    }
                }

                // A failed chunk does not stop the loop; the remaining chunks are still sent.
                if (res != null && res.isOk()) {
                    // Only the first successful chunk's message is kept and returned.
                    if (pollToken == null) {
                        pollToken = res.getValue("message");
                    }
                    // LAST_CHUNK_UPLOAD is dispatched only when the final chunk succeeds.
                    if (!chunks.hasMoreElements()) {
                        dispatchEvent(new ClientEvent(ClientEvent.Type.LAST_CHUNK_UPLOAD, res.getResult()));
                    }
                }
            } while (chunks.hasMoreElements());

            Log2.debug("Client", "uploading addressbook.done; message: " + pollToken);
        } else {
            Log2.debug("Client", "Contact list has not changed, no need to upload address book");
            // An unchanged digest sends nothing, reports a DiscoveryEvent and returns null.
            dispatchEvent(new DiscoveryEvent(true));
        }
        return pollToken;
    }

    /**
     * Retrieves the list of verified phone numbers, connecting first.
     *
     * @return the verified numbers.
     * @throws java.io.IOException if the verified numbers could not be retrieved or parsed.
     */
    @SuppressWarnings({"unchecked"})
    public Vector getVerifiedNumbers() throws ProtocolException2, IOException {
        connectSynchronously();
        Vector result = new Vector();

        final RestfulResult res = RestServiceCaller.getInstance().callService5(verifiedNumbersRequest);

        a.b.a.c json;

        // The text from res.getUrl() is parsed here. A parse failure becomes an IOException; every
        // element under "tel" is returned in order.
        final a.b.a.g tokener = new a.b.a.g(res.getUrl());
        try {
            json = (a.b.a.c) tokener.d();
            a.b.a.a_2 nums = json.d("tel");
            for (int i = 0; i < nums.a(); i++) {
                result.addElement(nums.b(i));
            }
        } catch (a.b.a.b e) {
            throw new IOException("Error parsing JSON on getVerifiedNumbers() call.");
        }
        return result;
    }

    public Vector validatePhoneNumbers(String[] phoneNumbers, String defaultRegion) throws IOException {
        if (phoneNumbers == null || phoneNumbers.length == 0) throw new IllegalArgumentException("Can't validate without phone numbers");
        a.b.a.c tokens = null;

        final String joinedNumbers = StringUtils.join(',', phoneNumbers);

        final String clientSessionHash = session.getValue("hash");
        Log2.debug("Client", "Validating phone numbers: " + joinedNumbers);
        Log2.debug("Client", "Phone number region: " + defaultRegion);
        final Hashtable req = new Hashtable();
        req.put("telephoneNumbers", joinedNumbers);
        // Hashtable rejects null values, so defaultRegion and the session hash must both be
        // non-null here.
        req.put("defaultRegion", defaultRegion);
        req.put("clientSessionHash", clientSessionHash);

        final RestfulResult res = RestServiceCaller.getInstance().callService4(validatePhoneNumbersRequest, req);

        try {
            // An unparseable response is logged and yields an empty result.
            tokens = new a.b.a.c(res.getUrl());
        } catch (a.b.a.b e) {
            Log2.error("Client", "Invalid JSON Response: " + res.getUrl(), e);
        }

        Vector result = new Vector();
        if (tokens != null) {
            a.b.a.c validated = null;
            try {
                validated = tokens.e("validatedNumbers");
            } catch (a.b.a.b e) {
                // We don't have any validated numbers
            }
            if (validated != null) {
                // For all the numbers we requested, try to get the results.
                for (String number : phoneNumbers) {
                    try {
                        result.addElement(validated.g(number));
                    } catch (a.b.a.b e) {
                        Log2.info("Client", "Invalid number: " + number);
                    }
                }
            }
        }
        return result;
    }

    private boolean hasExternalCredential() {
        return !"clientgenerated".equals(session.getValue("Client.credential_type"));
    }

    /**
     * Performs registration on the backend if it is needed.
     * On error 112 a new client id is generated and the registration is retried once.
     *
     * @throws ProtocolException2
     * @throws java.io.IOException
     */
    public void ensureRegistered() throws ProtocolException2, IOException {
        // Registers when no userId is stored, or when the credential type is anything but
        // clientgenerated, a missing type included.
        if (session.getValue("userId") == null || hasExternalCredential()) {
            if (hasExternalCredential()) {
                // Added and committed before the key and secret are read below.
                session.addGeneratedClientId();
                ClientSession.commitEdits();
            }

            try {
                registerClientCredentials(session.getValue("key"), session.getValue("secret"));
            } catch (ProtocolException2 e) {
                switch (e.getErrorId()) {
                    // Error 112: a new generated client id is added and registration is retried
                    // exactly once; a second failure propagates.
                    case ProtocolException.DUPLICATE_CREDENTIAL_KEY:
                        session.addGeneratedClientId();
                        ClientSession.commitEdits();
                        registerClientCredentials(session.getValue("key"), session.getValue("secret"));
                        break;
                    default:
                        throw e;
                }
            }
        }
    }

    private void registerCredential(String type,
                                    String key,
                                    String secret
    ) throws IOException {
        final ApiEndpoint endpoint;
        // Only these three types map to an endpoint; any other type, null included, is rejected
        // before a request is built.
        if ("clientgenerated".equals(type)) {
            endpoint = ApiEndpoint.REGISTER_CLIENT;
        } else if ("facebook".equals(type)) {
            endpoint = ApiEndpoint.REGISTER_FACEBOOK;
        } else if ("google".equals(type)) {
            endpoint = ApiEndpoint.REGISTER_GOOGLE;
        } else {
            throw new IllegalArgumentException("Credential type not supported on registerCredential(" + type + "," + key + secret + ")!");
        }

        final Hashtable req = new Hashtable();
        req.put("client_id", session.getValue("client_id"));
        req.put("client_secret", session.getValue("client_secret"));
        req.put("key", key);
        req.put("secret", secret);
        final RestfulResult res = RestServiceCaller.getInstance().callService4(endpoint, req);
        if (res!=null) {
            if (!res.hasError("userId")) throw new IOException("Register failed");
            
            final String s = res.getValue("userId");
            
            ErrorReporter.setUser(s);
            
            // Stored and committed; ensureRegistered skips registration while a userId exists and
            // the credential type is clientgenerated.
            session.setString("userId", s);
            ClientSession.commitEdits();
        } else
            throw new IOException("Register failed");
    }

    private void registerClientCredentials(String key, String secret) throws IOException {
        if (key == null || secret == null) throw new IllegalArgumentException("Key and secret cannot be null:" + key + " - " + secret);
        registerCredential("clientgenerated", key, secret);
    }

    public void registerFacebook(
            final String facebookId,
            final String accessToken
    ) throws ProtocolException2, IOException {

        if (facebookId == null || accessToken == null) {
            throw new IllegalArgumentException("Facebook id or access token cannot be null:" + facebookId + " - " + accessToken);
        }
        try {
            registerCredential("facebook", facebookId, accessToken);
        } catch (ProtocolException2 e) {
            switch (e.getErrorId()) {
                // Error 112 leads to a merge with the existing account instead of a failure; any
                // other protocol error propagates.
                case ProtocolException.DUPLICATE_CREDENTIAL_KEY:
                    ErrorReporter.log("Merge with old account");
                    registerAndRestore("facebook", facebookId, accessToken);
                    break;
                default:
                    throw e;
            }
        }
    }

    public void registerGoogle(
            final String googleId,
            final String accessToken
    ) throws ProtocolException2, IOException {

        if (googleId == null || accessToken == null) {
            throw new IllegalArgumentException("Google id or access token cannot be null:" + googleId + " - " + accessToken);
        }
        try {
            registerCredential("google", googleId, accessToken);
        } catch (ProtocolException2 e) {
            switch (e.getErrorId()) {
                // Same handling as registerFacebook.
                case ProtocolException.DUPLICATE_CREDENTIAL_KEY:
                    ErrorReporter.log("Merge with old account");
                    registerAndRestore("google", googleId, accessToken);
                    break;
                default:
                    throw e;
            }
        }
    }

    private void registerAndRestore(String credentialType, String key, String secret) throws ProtocolException2, IOException {
        // Merges a newly registered external credential into the current account. The current
        // credentials, token and expiry are saved first so the finally block can put them back.
        final String oldCredentialType = session.getValue("Client.credential_type");
        final String oldKey = session.getValue("key");
        final String oldSecret = session.getValue("secret");
        final String oldToken = session.getValue("access_token");
        final String oldExpire = session.getValue("expires_in");

        final String newToken;
        try {
            session.withCredentials(credentialType, key, secret);
            // Authorizes under the new credentials only to capture their access token.
            logOut();
            newToken = session.getValue("access_token");
        } finally {
            // Runs on success and failure alike, so the session always ends up holding the old
            // account again. If the first logOut failed, its exception propagates after this and
            // no merge happens.
            session.withCredentials(oldCredentialType, oldKey, oldSecret).
                    setString("access_token", oldToken).
                    setString("expires_in", oldExpire);
            ClientSession.commitEdits();
        }
        // Must come after the restore: this second logOut authorizes the old account again, and
        // the merge below runs on a connection for that account.
        logOut();
        connectSynchronously();
        // Without a token for the new credentials there is nothing to merge.
        if (newToken != null) {
            sessionControl.mergeAccount(credentialType, newToken);
        }
    }

    public int getPendingMessageCount() throws IOException {
        int messageCount = 0;
        final String clientSessionHash = session.getValue("hash");
        // Without a session hash no request is made and 0 is returned.
        if (clientSessionHash != null) {
            final Hashtable req = new Hashtable();
            req.put("clientSessionHash", clientSessionHash);

            final RestfulResult res = RestServiceCaller.getInstance().callService4(waitingMessageCountRequest, req);
            String result = null;
            if (res != null && res.isOk()) result = res.getUrl();
            if (result != null) {
                try {
                    final a.b.a.c json = new a.b.a.c(result);
                    final a.b.a.c counts = json.e("messageCount");
                    // Each count is added as soon as it is read, so if reading "unacked" fails,
                    // the "unsent" total is still returned.
                    messageCount += countMessages(counts, "unsent");
                    messageCount += countMessages(counts, "unacked");
                } catch (a.b.a.b e) {
                    // ignore it
                }
            }
        }
        return messageCount;
    }

    private int countMessages(a.b.a.c json, String key) throws a.b.a.b {
        int result = 0;
        final a.b.a.c statuses = json.e(key);
        final Enumeration events = EventCode.values();
        while (events.hasMoreElements()) {
            final EventCode ev = (EventCode) events.nextElement();
            // Only special event codes are summed, and only those the response carries a count
            // for; each count must parse as an int.
            if (ev.isSpecial()) {
                String code = String.valueOf(ev.getCode());
                if (statuses.h(code)) {
                    final String val = statuses.g(code);
                    result += Integer.parseInt(val);
                }
            }
        }
        return result;
    }

    public String getUserName() {
        return session.getValue("name");
    }

    public void postEvent(boolean hasError, Hashtable params) {
        dispatchEvent(new DiscoveryEvent(hasError, params));
    }

    public MessageRouter getEventRouter() {
        return eventRouter;
    }

    public Context getContext() {
        return context;
    }

    public Action getMessage(String correlationId) {
        return networkManager.findPendingAction(correlationId);
    }

    public ErrorFilter getListener() {
        return listener;
    }

    public void setListener(final ErrorFilter listener) {
        this.listener = listener;
    }

    public ContactControl getNetworkController() {
        return networkController;
    }

    public ChatControl getCredentialControl() {
        return credentialControl;
    }

    public AccountControl getSessionControl() {
        return sessionControl;
    }

    public MediaUploader getStatusControl() {
        return statusControl;
    }

    public LocationSharer getNotificationControl() {
        return notificationControl;
    }

    public WidgetController getSettingsControl() {
        return settingsControl;
    }

    public void setBackgroundPinging(boolean bg) {
        if (bg) {
            String pingInterval = ConfigInfo.hasError("ralnerex.client.backgroundpinginterval");
            // The background default is 5 * 60000 = 300000. A configured value replaces it as is
            // and must parse as an int.
            int res = pingInterval == null ? 5 * 60000 : Integer.parseInt(pingInterval);
            networkManager.setMode(res);
        } else {
            // The foreground value is fixed at 15000, a twentieth of the background default.
            networkManager.setMode(15000);
        }
    }

    public void resumeNetwork() {
        networkManager.reconnect();
    }

    /**
     * Asks the connection controller to connect to the RalneRex services without waiting for the connection.
     *
     * @throws java.io.IOException           when the services cannot be reached.
     * @throws com.ralnerex.sdk.ProtocolException2 when the RalneRex client cannot be authenticated with the current credentials.
     */
    public void connect() throws ProtocolException2, IOException {
        networkManager.connect(false);
    }

    /**
     * Connects to the RalneRex services and waits up to 40 seconds for the connection.
     * On timeout the network is disconnected and an IOException is thrown.
     *
     * @throws java.io.IOException           when the services cannot be reached.
     * @throws com.ralnerex.sdk.ProtocolException2 when the RalneRex client cannot be authenticated with the current credentials or the network connection cannot be activated.
     */
    public void connectSynchronously() throws ProtocolException2, IOException {
        networkManager.connect(false);

        //wait until we're connected.
        long endTime = System.currentTimeMillis() + 40000l;

        // The deadline is fixed once, 40000 ms after the connect request, and each wait gets only
        // the time still left, so early wakeups never extend it. The status is read under the same
        // lock that connectionStatusChanged notifies on, so a CONNECTED notification cannot slip
        // in between the check and the wait.
        synchronized (lock) {
            ConnectionStatus st = getConnectionStatus();
            while (st != ConnectionStatus.CONNECTED && endTime - System.currentTimeMillis() > 0) {
                try {
                    // An interrupt only ends this wait; the loop checks again and keeps waiting
                    // until connected or the deadline passes.
                    lock.wait(endTime - System.currentTimeMillis());
                } catch (InterruptedException e) {
                    // ignore
                }
                st = getConnectionStatus();
            }
        }
        // Checked once more outside the lock. Any status other than CONNECTED tears the pending
        // connection down before the timeout is reported.
        if (getConnectionStatus() != ConnectionStatus.CONNECTED) {
            networkManager.disconnect();
            throw new IOException("Connection timeout on connectSynchronously()");
        }
    }

    public ConnectionStatus getConnectionStatus() {
        return networkManager.getStatus();
    }

    public boolean isNetworkActive() {
        return networkManager.isActive();
    }

    /**
     * Returns the offset to be applied to the local clock when normalizing
     * to server time, or 0 if none is stored or it cannot be read.
     *
     * @return offset to be applied to the local clock
     */
    public long getServerTimeDiff() {
        String value = session.getValue("Client.server.timediff");
        long diff = 0;
        if (value != null) {
            try {
                diff = Long.parseLong(value);
            } catch (NumberFormatException e) {
                Log2.error("Client", "Error reading timediff!", e);
            }
        }
        return diff;
    }

    public static RestfulResult getContactsPushSettings(String network) throws IOException {
        final Map params = new HashMap();
        final String token = ClientSession.getString("hash");
        // A missing hash is simply left out, since HashMap accepts this request without one.
        if (token != null) {
            params.put("clientSessionHash", token);
        }
        params.put("networkId", network);
        return RestServiceCaller.getInstance().callService4(contactsPushSettingsRequest, params);
    }

    public void setUserMuted(final String contactCid, final boolean muted, final ResultCallback callback) {
        final Hashtable body = new Hashtable();
        body.put("e_user", contactCid);
        body.put("e_mute", muted ? Boolean.TRUE : Boolean.FALSE);
        Action action = new Action(ActionType.contactPushSettings, body);
        action.setCallback(callback);
        sendMessage(action);
    }

    /**
     * Returns the estimated server time.
     * No guarantees whatsoever are given concerning this estimation nor about time zones, etc.
     *
     * @return server time estimation
     */
    public long getServerTime() {
        // Subtracts the stored offset. With a diff of 2000, a local time of 1,000,000 gives a
        // server time of 998,000.
        return System.currentTimeMillis() - getServerTimeDiff();
    }

    /**
     * Enqueues an action without waiting for the response to be received.
     * When the network is inactive and disconnected, a connect task is submitted as well.
     */
    public void sendMessage(Action message) {
        // The action is always enqueued. ConnectTask is submitted only when the connection is
        // inactive and its status is DISCONNECTED, not in any other status.
        if (!networkManager.isActive() && networkManager.getStatus() == ConnectionStatus.DISCONNECTED) {
            TaskExecutor.getInstance().submit(new ConnectTask(this, message));
        }
        networkManager.enqueue(message);
    }

    /**
     * Drops a queued or sent action, so no result for it is handled.
     */
    public void cancelAction(String correlationId) {
        networkManager.removeActionFromQueue(correlationId);
    }

    public void connectWithToken(String token) {
        networkManager.setBaseUrl(token);
    }

    public void disconnectNetwork() {
        networkManager.disconnect();
    }

    public void scheduleReconnect() {
        TaskExecutor.getInstance().submit(new ReconnectTask(this));
    }

    public ClientSession getSession() {
        return session;
    }

    /**
     * Requests a WebXMS login code. The code
     * expires after a certain number of minutes (see {@link WebXmsCodeResult#getRemainingSeconds()}).
     *
     * @return the code, or null if it could not be retrieved
     */
    public static WebXmsCodeResult requestWebXmsCode() throws IOException {
        RestfulResult res = RestServiceCaller.getInstance().callService5(webLoginCodeRequest);
        String result = null;
        if (res != null && res.isOk()) {
            result = res.getUrl();
        }

        if (result != null) {
            try {
                a.b.a.c json = new a.b.a.c(result);
                final String code = json.g("code");
                final int ttl = json.c("ttl");
                // The ttl is kept in minutes and stamped with Clock.currentTime(), the same clock
                // that getRemainingSeconds uses.
                return new WebXmsCodeResult(code, ttl, Clock.currentTime());
            } catch (a.b.a.b ignored) {
            }
        }

        // Also reached when parsing the response fails.
        return null;
    }

    /**
     * Throws the given exception, checked or not, without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so any Throwable, checked or not, leaves here
        // unchanged. Callers fix T as RuntimeException and write "throw sneakyThrow(e)"; the
        // return type only lets that statement compile, because this method never returns
        // normally.
        throw (T) thrown;
    }

    public static class WebXmsCodeResult implements Parcelable {
        public static final Parcelable.Creator<WebXmsCodeResult> CREATOR = new WebXmsCodeResultCreator();
        private final String code;
        private final int ttlMinutes;
        private final long createdAt;

        public WebXmsCodeResult(final String code, final int ttl, final long time) {
            this.code = code;
            this.ttlMinutes = ttl;
            this.createdAt = time;
        }


        public final String getCode() {
            return code;
        }

        /**
         * Elapsed time is truncated to whole seconds. Example: a ttl of 5 minutes created 90,500
         * ms ago gives 300 - 90 = 210. The result goes negative once the code has expired.
         */
        public final int getRemainingSeconds() {
            final int elapsedSeconds = (int) ((Clock.currentTime() - createdAt) / 1000L);
            final int ttlSeconds = (ttlMinutes * 60);
            return ttlSeconds - elapsedSeconds;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            // Field order here is the parcel layout; CREATOR must read code, ttlMinutes and
            // createdAt in exactly this order.
            out.writeString(code);
            out.writeInt(ttlMinutes);
            out.writeLong(createdAt);
        }
    }
}
