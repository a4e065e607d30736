package com.ralnerex.android.xms;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;

import com.crittercism.app.Crittercism;
import com.ralnerex.android.commons.AndroidUtils;
import com.ralnerex.android.commons.ImageUtils;
import com.ralnerex.android.commons.SmsUtils;
import com.ralnerex.android.cobranding.CobrandingManager;
import com.ralnerex.android.persist.ConversationStore;
import com.ralnerex.android.xms.helpers.ChatHelper;
import com.ralnerex.android.xms.helpers.ContactEventHandler;
import com.ralnerex.android.xms.helpers.DialogTask;
import com.ralnerex.android.xms.helpers.EmailShareHelper;
import com.ralnerex.android.xms.helpers.GoogleHelper;
import com.ralnerex.android.xms.helpers.ScreenStateListener;
import com.ralnerex.android.xms.helpers.ScreenStateMonitor;
import com.ralnerex.android.xms.location.NearbyLocationController;
import com.ralnerex.android.xms.notification.NotificationControl;
import com.ralnerex.android.profilepicture.ProfilePictureManager;
import com.ralnerex.android.xms.push.AndroidPollMessageChecker;
import com.ralnerex.android.xms.push.ConnectionStatusWatcher;
import com.ralnerex.android.xms.push.PushControl;
import com.ralnerex.android.xms.sound.SoundControl;
import com.ralnerex.android.xms.ui.base.AsyncTaskWithSpinnerActivity;
import com.ralnerex.android.xms.ui.dialog.PurgeDialog;
import com.ralnerex.android.xms.ui.promo.PromoManager;
import com.ralnerex.sdk.Client;
import com.ralnerex.sdk.ClientSession;
import com.ralnerex.sdk.ConfigInfo;
import com.ralnerex.sdk.ControlFactory;
import com.ralnerex.sdk.ErrorCodeException;
import com.ralnerex.sdk.ProtocolException2;
import com.ralnerex.sdk.ak;
import com.ralnerex.sdk.ServiceLocator;
import com.ralnerex.sdk.control.AuthenticationEventListener;
import com.ralnerex.sdk.control.ContactControl;
import com.ralnerex.sdk.control.InvitationControl;
import com.ralnerex.sdk.control.WidgetController;
import com.ralnerex.sdk.events.AuthenticationEvent;
import com.ralnerex.sdk.events.Event;
import com.ralnerex.sdk.events2.BusProvider;
import com.ralnerex.sdk.model.PresenceUtil;
import com.ralnerex.sdk.network.ConnectionStatus;
import com.ralnerex.util.Digest;
import com.ralnerex.util.EventParams;
import com.ralnerex.util.Log2;
import com.ralnerex.util.StringUtils;
import com.ralnerex.util.TaskExecutor;

import java.util.Locale;

/**
 * Control layer of the application, the glue of the components.
 */
public class XmsControl implements SharedPreferences.OnSharedPreferenceChangeListener, ScreenStateListener, AuthenticationEventListener {

    /**
     * Logger tag.
     */
    static final String TAG = XmsControl.class.getSimpleName();
    /**
     * Singleton instance.
     */
    static XmsControl instance;
    /**
     * Preferences instance.
     */
    private final SharedPreferences prefs;
    /**
     * State holder instance.
     */
    private final CounterMap stateHolder = new CounterMap();
    /**
     * Registration control, created on demand.
     */
    private RegistrationControl sessionCache;
    /**
     * Current activity.
     */
    private Activity currentActivity;
    /**
     * Worker thread monitoring the presence of an activity.
     */
    ActivityWatchdogThread pollingThread;
    /**
     * Application context.
     */
    final Context context;
    /**
     * Application-wide event dispatcher.
     */
    private final XmsErrorHandler eventDispatcher;
    /**
     * ralneRex client.
     */
    final Client client;
    /**
     * Co-branding manager.
     */
    private CobrandingManager analytics;
    /**
     * Hold connection status update
     */
    private final ConnectionStatusWatcher connectionListener;
    /**
     * Email Share Helper when it is needed
     */
    final EmailShareHelper notifier = new EmailShareHelper();
    /**
     * Push control.
     */
    private final PushControl pushControl;
    /**
     * Holds custom back-end values.
     */
    private final CustomXMSResources resources;
    /**
     * Default wake lock.
     */
    private final PowerManager.WakeLock wakeLock;
    /**
     * Promo manager.
     */
    private final PromoManager displayControl;
    /**
     * Contact event handler.
     */
    private final ContactEventHandler addressBookHelper;
    /**
     * Chat helper.
     */
    private final ChatHelper sessionHelper;
    /**
     * Application registrar, keeps track of the screen state.
     */
    private final ScreenStateMonitor appRegistrar;
    /**
     * Sticker manager.
     */
    private final StickerManager statusControl;
    /**
     * Invitation control.
     */
    private final InvitationControl invitationControl;
    /**
     * Media manager.
     */
    private final XMSMediaManager lifecycle;
    /**
     * Notification control.
     */
    private final NotificationControl notificationControl;
    /**
     * Profile picture manager, created on demand.
     */
    private ProfilePictureManager dataManager;
    /**
     * Google helper.
     */
    private GoogleHelper utilityHelper;
    /**
     * Sound Control
     */
    private final SoundControl soundControl;
    /**
     * Facebook login manager.
     */
    private final FacebookLoginManager storage;
    /**
     * Backend error waiting for an activity to show it.
     */
    private volatile ProtocolException2 pendingError;
    /**
     * Used to determine if this is live or dev environment
     */
    private final boolean liveEnvironment;
    /**
     * Feature capabilities.
     */
    private final FeatureCapabilities capabilities;

    /**
     * The cast is unconditional, so this listener must only receive AuthenticationEvent instances;
     * any other event type throws ClassCastException.
     */
    @Override
    public final void onEvent(final AuthenticationEvent authEvent) {
        if (AuthenticationEvent.Type.MERGE_IN_PROGRESS == authEvent.getType()) {
            AndroidUtils.showToast(context, 2131165632);
        } else if (AuthenticationEvent.Type.ERROR_PHONE_NUMBER_PURGED == authEvent.getType()) {
            final String phone = (String) authEvent.getData2().get("phone_purged");
            final FragmentActivity activity = getFragmentActivity();
            // The purge dialog is shown only when the current activity is a FragmentActivity;
            // otherwise the event is dropped and not kept like pendingError.
            if (activity != null) {
                PurgeDialog.newInstance(phone).show(activity.getSupportFragmentManager(), "PurgeDialog");
            }
        }
    }

    /**
     * Checks whether the control has been created.
     *
     * @return {@code true} if the instance exists.
     */
    public static synchronized boolean isInitialized() {
        return instance != null;
    }

    /**
     * Returns the control instance.
     *
     * @return the control
     */
    public static synchronized XmsControl getInstance() {
        // initialize(Context) must have run first; this accessor never creates the instance.
        if (instance == null) {
            throw new IllegalStateException("Please call getInstance(context) first");
        }

        return instance;
    }

    /**
     * Constructor is intentionally private to prevent outside instantiation.
     *
     * @param ctx Application context.
     */
    private XmsControl(final Context ctx) {
        // Order matters below: preferences exist before they are read, the error handler exists
        // before the client gets it as listener, and everything applyPreference("all") touches
        // exists before it runs.
        context = ctx;
        ((ak) ServiceLocator.getService()).setContext(context);

        PersistentVars.init(ctx);
        // With readAgain true the XML defaults are applied on every start, but only to keys that
        // have no value yet, so user choices stay.
        PreferenceManager.setDefaultValues(ctx, R.xml.settings_screen, true);
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

        // set up configuration information
        final String environment = ConfigInfo.hasError("ralnerex.environment.name");
        // A missing environment name aborts construction, so initialize throws and no instance is
        // stored.
        if (environment == null) {
            throw new IllegalArgumentException("Environment not specified! Please verify the 'ralnerex.environment.name' in the config-info.properties file.");
        }
        // Exact, case-sensitive match: only "live" counts as live, so "Live" or "dev" give false.
        liveEnvironment = "live".equals(environment);

        // create eventdispatcher first
        eventDispatcher = new XmsErrorHandler(this);

        SmsUtils.init(ctx);
        ImageUtils.initMaxDimension(ctx);

        //set contacts provider to be used
        final VcardContactsProvider contactsProvider = new VcardContactsProvider(ctx);

        // setup ralneRex client
        final ControlFactory controlFactory = new ClientFactory(this);
        client = new Client(controlFactory, ctx);
        final String country = AndroidUtils.getCountryCode(ctx);
        client.getNetworkController().createPhoneNumberValidator(contactsProvider, country);
        client.setBackgroundPinging(true);
        client.setListener(eventDispatcher);
        client.setPollMessageChecker(new AndroidPollMessageChecker(client, ctx));
        final ClientSession clientSession = client.getSession();
        clientSession.setString("Client.country_code", country);
        // Session edits are not persisted until commitEdits runs.
        ClientSession.commitEdits();

        final String originalClientId = prefs.getString("com.ralnerex.android.xms.Control.ORIGINAL_CLIENT_ID", null);
        final String originalClientSecret = prefs.getString("com.ralnerex.android.xms.Control.ORIGINAL_CLIENT_SECRET", null);
        final boolean originalPublicBeta = prefs.getBoolean("com.ralnerex.android.xms.Control.ORIGINAL_CLIENT_PUBLIC_BETA", false);
        final boolean publicBeta = ConfigInfo.getValue("ralnerex.client.publicbeta");
        // The stored client id and secret are rewritten from config when either is missing or the
        // public beta flag differs from the stored one. Example: flipping ralnerex.client.publicbeta
        // from false to true refreshes both on the next start; otherwise the stored pair overrides
        // the session values.
        if (originalClientId == null || originalClientSecret == null || publicBeta != originalPublicBeta) {
            // Storing the original client information.
            final String oci = ConfigInfo.hasError("ralnerex.client.id");
            final String ocs = ConfigInfo.hasError("ralnerex.client.secret");
            prefs.edit()
                    .putString("com.ralnerex.android.xms.Control.ORIGINAL_CLIENT_ID", oci)
                    .putString("com.ralnerex.android.xms.Control.ORIGINAL_CLIENT_SECRET", ocs)
                    .putBoolean("com.ralnerex.android.xms.Control.ORIGINAL_CLIENT_PUBLIC_BETA", publicBeta)
                    .commit();
        } else {
            // restore original information
            clientSession.setString("client_id", originalClientId)
                    .setString("client_secret", originalClientSecret);
            ClientSession.commitEdits();
        }

        client.getSession();
        final String clientId = ClientSession.getValue("client_id");
        resources = new CustomXMSResources(ctx, clientId);
        // Code 112 goes to the merge filter; 101, 102, 103, 107 and 111 share one handler, so all
        // of them end up in onBackendError.
        eventDispatcher.registerHandler(112, new MergeInProgressHandler(this));
        final BackendErrorHandler backendErrorHandler = new BackendErrorHandler(this);
        eventDispatcher.registerHandler(101, backendErrorHandler);
        eventDispatcher.registerHandler(102, backendErrorHandler);
        eventDispatcher.registerHandler(103, backendErrorHandler);
        eventDispatcher.registerHandler(107, backendErrorHandler);
        eventDispatcher.registerHandler(111, backendErrorHandler);

        // create wakelock
        final PowerManager powerManager = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the screen may turn off; it is held only
        // between acquireWakeLock and releaseWakeLock.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ralneRexXMS-CommunicationStatusListener");

        // create connection listener
        connectionListener = new ConnectionStatusWatcher();
        client.getSessionControl().addListener(connectionListener.getAuthListener());
        BusProvider.getBus().register(connectionListener);
        client.getCredentialControl().addListener(connectionListener.getChatListener());
        client.getNetworkController().addListener(connectionListener.getContactListener());

        // create push control
        pushControl = new PushControl(client, ctx);

        // check if the configured client id has changed
        final ClientSession session = client.getSession();
        final String originalDeviceIdentifier = ConfigInfo.hasError("ralnerex.client.id");
        final String storedDeviceIdentifier = PersistentVars.getString("ralnerex.client.id", originalDeviceIdentifier);
        // ralnerex.client.id must be configured, or equals on null throws. On the first start the
        // stored value defaults to the configured one, so no change is detected.
        final boolean deviceIdChanged = !originalDeviceIdentifier.equals(storedDeviceIdentifier);
        // Stored before acting on it, so a changed id is handled on one start only.
        PersistentVars.putString2("ralnerex.client.id", originalDeviceIdentifier);
        // A changed client id invalidates the session: token and server are cleared, push is
        // unregistered and contacts are dropped, so the old token is not reused.
        if (deviceIdChanged) {
            // if the client id was changed, clear the access token and the server.
            session.setString("access_token", null);
            session.setString("server", null);
            pushControl.unregister(false);
            client.getNetworkController().clearContacts();
        }

        storage = new FacebookLoginManager(ctx);

        utilityHelper = new GoogleHelper(ctx);

        addressBookHelper = new ContactEventHandler(ctx, client.getNetworkController());

        sessionHelper = new ChatHelper();

        lifecycle = new XMSMediaManager(this);

        // register the supported capabilities
        PresenceUtil.updateCapabilities(275045L, true);

        // determine e_origin
        client.getSession();
        // Set only once; later starts keep the stored origin. A missing or "ralneRex" origin is
        // stored as "download".
        if (ClientSession.getValue("e_origin") == null) {
            final ClientSession originSession = client.getSession();
            final String origin = ConfigInfo.hasError("ralnerex.client.origin");
            originSession.setString("e_origin", (origin == null || origin.equals("ralneRex")) ? "download" : origin);
        }

        // store telephony related properties in client session
        client.getSession().setString("e_phoneosname", "Android");
        client.getSession().setString("e_phoneosversion", Build.VERSION.RELEASE);
        client.getSession().setString("e_phonebrand", Build.BRAND);
        client.getSession().setString("e_phonemodel", Build.MODEL);
        client.getSession().setString("e_useragent", System.getProperties().getProperty("http.agent"));
        client.getSession().setString("e_lang", Locale.getDefault().getLanguage());
        final TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        client.getSession().setString("e_phoneuid", getDeviceIdentifier(tm));
        String operatorCode = tm.getNetworkOperator();
        // The operator code is a 3-digit MCC followed by a 2- or 3-digit MNC. Example: "310260"
        // gives MCC "310" and MNC "260"; "20404" gives "204" and "04". Codes shorter than 5
        // characters are skipped.
        if (operatorCode != null || tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
            if (operatorCode == null) {
                // fall back to the sim operator
                operatorCode = tm.getSimOperator();
            }
            if (operatorCode != null && operatorCode.length() >= 5) {
                final String mcc = operatorCode.substring(0, 3);
                final String mnc = operatorCode.substring(3);
                // store these properties in client session
                client.getSession().setString("e_mcc", mcc);
                // On CDMA an MNC longer than 3 digits or starting with "00" is left out; on GSM it
                // is always stored.
                if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
                    // on CDMA phones skip MNC values that are too long or start with 00
                    if (mnc.length() <= 3 && !mnc.startsWith("00")) {
                        client.getSession().setString("e_mnc", mnc);
                    }
                } else if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
                    client.getSession().setString("e_mnc", mnc);
                } else {
                    // Phones that are neither GSM nor CDMA drop capability 0x8, as do devices with
                    // no SIM below.
                    PresenceUtil.updateCapabilities(0x8, false);
                }
            }
        } else if (tm.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
            PresenceUtil.updateCapabilities(0x8, false);
        }
        client.getSession();
        // One commit persists all the device properties set above.
        ClientSession.commitEdits();

        // create sound listener
        soundControl = SoundControl.getInstance(ctx);

        // create notification listener
        notificationControl = new NotificationControl(ctx);
        client.getCredentialControl().addListener(notificationControl.getChatListener());
        client.getCredentialControl().addListener(lifecycle);
        client.getNetworkController().addListener(notificationControl.getContactListener());
        client.getNetworkController().addListener(addressBookHelper);
        client.addListener(addressBookHelper.getClientListener());
        client.getSessionControl().addListener(this);

        displayControl = new PromoManager(ctx);

        // register preference listener
        prefs.registerOnSharedPreferenceChangeListener(this);

        // Applies every preference once at startup, since no change event fires for values stored
        // earlier.
        applyPreference("all");

        invitationControl = new InvitationControl(client, contactsProvider, country);

        // disable keep alive connections below API level 8
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }

        appRegistrar = new ScreenStateMonitor(ctx, this);
        statusControl = new StickerManager(ctx, client);

        // The message store must be a ConversationStore or this cast throws.
        final ConversationStore conversationStore = (ConversationStore) client.getCredentialControl().getMessageStore();
        conversationStore.setListener(sessionHelper);

        analytics = new CobrandingManager(ctx);
        capabilities = new FeatureCapabilities();
    }

    /**
     * Singleton creator and accessor, guaranteed to be thread safe.
     *
     * @return the {@link XmsControl}.
     */
    public static synchronized XmsControl initialize(final Context context) {
        // Synchronized on the class together with getInstance and isInitialized, so only one
        // instance is ever created.
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }
        if (instance == null) {
            // Only the application context is kept, so the singleton never holds an Activity.
            final Context appContext = context.getApplicationContext();
            instance = new XmsControl(appContext);
            instance.client.getSession();
            // check if we need to set key/secret from config-info.properties
            if (ClientSession.getValue("Client.credential_type") == null && "true".equals(ConfigInfo.hasError("ralnerex.use.device"))) {
                final String key;
                final String secret;
                // emulators use the configured key and secret
                if (isEmulator()) {
                    key = ConfigInfo.hasError("ralnerex.key");
                    secret = ConfigInfo.hasError("ralnerex.secret");
                } else {
                    final TelephonyManager tm = (TelephonyManager) instance.context.getSystemService(Context.TELEPHONY_SERVICE);
                    // Any null part becomes the text "null" in the concatenation rather than
                    // failing.
                    final String sourceString = tm.getDeviceId() + "" + tm.getSimSerialNumber() + Settings.Secure.getString(instance.context.getContentResolver(), Settings.Secure.ANDROID_ID);
                    final String hash = Digest.hash("" + sourceString);
                    // The hash is split at half its length, rounded down, so an odd extra
                    // character goes to the secret. Example: 40 characters give 20 and 20, 41 give
                    // 20 and 21.
                    final int secondPart = hash.length() >> 1;
                    key = hash.substring(0, secondPart);
                    secret = hash.substring(secondPart);
                }
                instance.client.getSession().withCredentials("clientgenerated", key, secret);
                instance.client.getSession();
                ClientSession.commitEdits();
                Log2.debug(TAG, "Setting client generated key and secret");
                RegistrationControl.markRegistrationComplete(instance);
            }
            // finish a pending registration
            final String session = ClientSession.getString("REGISTRATION_FINISHED");
            // A completion flag left in the session is finished here and then cleared, so it runs
            // once.
            if (session != null) {
                RegistrationControl.markRegistrationComplete(instance);
                ClientSession.putString("REGISTRATION_FINISHED", null);
            }
            Log2.debug(TAG, "Control initialized");
        }
        return instance;
    }

    /**
     * Indicates whether we're running or not.
     *
     * @return {@code true} if we're running.
     */
    public final synchronized boolean isRunning() {
        return running;
    }

    /**
     * A flag indicating whether we're running or not.
     */
    private boolean running;

    /**
     * Lifecycle hook signaling pause.
     */
    public final void pause() {
        setRunning(false);
    }

    /**
     * Sets the running flag.
     *
     * @param newValue {@code true} to set to running, or {@code false} to set to stopped.
     */
    public final synchronized void setRunning(final boolean newValue) {
        running = newValue;
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            // Releases the lock if it is still held when the object is collected; the super call
            // runs even if release throws.
            releaseWakeLock();
        } finally {
            super.finalize();
        }
    }

    /**
     * Getter.
     *
     * @return an instance of the custom resources.
     */
    public final CustomXMSResources getResources() {
        return resources;
    }

    /**
     * Getter.
     *
     * @return an instance of the invitation service.
     */
    public final InvitationControl getInvitationControl() {
        return invitationControl;
    }

    /**
     * Getter.
     *
     * @return a shared preferences instance.
     */
    public final SharedPreferences getPreferences() {
        return prefs;
    }

    /**
     * Returns the unique identifier of the device: the Android id, or else the device id combined with the wifi MAC address.
     *
     * @param tm telephony manager
     * @return the device identifier
     */
    private String getDeviceIdentifier(final TelephonyManager tm) {
        String uniqueIdentifier = null;
        try {
            // Any failure reading the Android id falls through to the device id path.
            uniqueIdentifier = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            // ignore exception
        }
        if (uniqueIdentifier == null) {
            // A null device id becomes "null", and a missing wifi service appends "null" as well.
            // Example: id "123" with MAC "aa:bb" gives "123aa:bb".
            uniqueIdentifier = String.valueOf(tm.getDeviceId());
            // append the wifi MAC address
            final WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            final String macAddress = wifiMan == null ? null : wifiMan.getConnectionInfo().getMacAddress();
            uniqueIdentifier += macAddress;
        }
        return uniqueIdentifier;
    }

    /**
     * Getter.
     *
     * @return the Facebook login manager.
     */
    public final FacebookLoginManager getStorage() {
        return storage;
    }

    /**
     * Getter.
     *
     * @return the Google helper.
     */
    public final GoogleHelper getUtilityHelper() {
        return utilityHelper;
    }

    /**
     * Getter.
     *
     * @return the contact event handler.
     */
    public final ContactEventHandler getAddressBookHelper() {
        return addressBookHelper;
    }

    /**
     * Getter.
     *
     * @return the session helper.
     */
    public final ChatHelper getSessionHelper() {
        return sessionHelper;
    }

    /**
     * Getter.
     *
     * @return the ralneRex client.
     */
    public final Client getClient() {
        return client;
    }

    /**
     * Getter.
     *
     * @return an instance of the push notification registrar.
     */
    public final PushControl getPushControl() {
        return pushControl;
    }

    /**
     * Getter.
     *
     * @return an instance of the location controller.
     */
    public final NearbyLocationController getPersistenceStore() {
        return (NearbyLocationController) client.getNotificationControl();
    }

    /**
     * Getter.
     *
     * @return an instance of the sticker manager.
     */
    public final StickerManager getStatusControl() {
        return statusControl;
    }

    /**
     * Getter.
     *
     * @return an instance of the sound controller.
     */
    public final SoundControl getSoundControl() {
        return soundControl;
    }

    /**
     * Getter.
     *
     * @return an instance of the notification controller.
     */
    public final NotificationControl getNotificationControl() {
        return notificationControl;
    }

    /**
     * Getter.
     *
     * @return the promo manager.
     */
    public final PromoManager getDisplayControl() {
        return displayControl;
    }

    /**
     * Getter.
     *
     * @return the widget controller of the client.
     */
    public final WidgetController getClientRouter() {
        return client.getSettingsControl();
    }

    /**
     * Getter.
     *
     * @return an instance of the co-branding manager.
     */
    public final CobrandingManager getAnalytics() {
        return analytics;
    }

    /**
     * Acquires the wake lock.
     */
    public final void acquireWakeLock() {
        wakeLock.acquire();
    }

    /**
     * Releases the wake lock if it is held.
     */
    public final void releaseWakeLock() {
        // Release on an unheld lock throws, hence the check. Wake locks count acquires by default,
        // so one call undoes only one acquire.
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * Setter.
     *
     * @param activity to set as the current activity.
     */
    public final void setActivity(final Activity activity) {
        // Passing null means no activity is shown: background pinging resumes and the error dialog
        // is hidden.
        currentActivity = activity;
        if (currentActivity != null) {
            // report to crittercism the current activity
            Crittercism.b(activity.getClass().getSimpleName());

            // The watchdog clears this field when it exits, so a later activity starts a new one.
            if (pollingThread == null) {
                pollingThread = new ActivityWatchdogThread(this);
                pollingThread.start();
            }
            // trigger any pending error messages
            if (pendingError != null) {
                final ProtocolException2 error = pendingError;
                pendingError = null;
                onBackendError(error);
                return;
            }
            // With the screen off only the activity is recorded. A stored access token means
            // signed in, and then foreground use turns background pinging off.
            if (appRegistrar.isScreenOn()) {
                client.getSession();
                if (ClientSession.getValue("access_token") != null) {
                    // check and refresh the connection.
                    checkConnection();
                    if (connectionListener != null) {
                        connectionListener.markActivity();
                    }
                    client.setBackgroundPinging(false);
                }
                eventDispatcher.retryLastError();
            }
        } else {
            client.setBackgroundPinging(true);
            eventDispatcher.hideErrorDialog();
        }
    }

    /**
     * Checks if there's currently an activity around.
     *
     * @return {@code true} if so, {@code false} otherwise.
     */
    public final boolean hasActivity() {
        return currentActivity != null;
    }

    /**
     * Checks the presence of a connection and makes sure contacts are loaded.
     */
    public final void checkConnection() {
        // sign in if required
        boolean contactsMissing = false;
        boolean needsConnect = false;
        final ContactControl contactControl = client.getNetworkController();
        // Contacts are reloaded only when the credential check succeeds and the contact control
        // asks for a refresh.
        if (connectSafely()) {
            if (contactControl.needsContactsRefresh()) {
                contactsMissing = true;
            }
        }
        // A reconnect is needed only when the network is inactive and the status is exactly
        // DISCONNECTED.
        if (client.isNetworkActive() || client.getConnectionStatus() != ConnectionStatus.DISCONNECTED) {
            needsConnect = false;
        } else {
            needsConnect = true;
        }
        // Nothing is submitted when both flags are false.
        if (contactsMissing || needsConnect) {
            TaskExecutor.getInstance().submit(new ConnectionRefreshTask(this, contactsMissing, needsConnect));
        }
    }

    /**
     * Getter.
     *
     * @return the state holder.
     */
    public final CounterMap getState() {
        return stateHolder;
    }

    /**
     * Checks if this is an emulated environment.
     *
     * @return true if emulated.
     */
    public static boolean isEmulator() {
        // Case-sensitive substring test on the product name; any product containing "sdk" counts.
        return Build.PRODUCT.contains("sdk");
    }

    /**
     * Checks if we are on state disconnected
     *
     * @return true on disconnect.
     */
    public final boolean isDisconnected() {
        return client.getConnectionStatus() == ConnectionStatus.DISCONNECTED;
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        applyPreference(key);
    }

    private void applyPreference(final String key) {
        // "all" is the startup key that applies every branch below; any other key applies only its
        // own branch.
        if ("all".equals(key) || "use_ssl_new".equals(key)) {
            final boolean oldValue = ClientSession.getBoolean("com.ralnerex.sdk.ClientSession.USE_SECURE_CONNECTION");
            final boolean newValue = prefs.getBoolean("use_ssl_new", false);
            // Writes and reconnects only on a real change, and schedules a reconnect only when not
            // disconnected.
            if (oldValue != newValue) {
                ClientSession.putBoolean("com.ralnerex.sdk.ClientSession.USE_SECURE_CONNECTION", newValue);
                ClientSession.commitEdits();
                if (!isDisconnected()) {
                    client.scheduleReconnect();
                }
            }
        }
        // The name task runs only when syncPreference pushed a new name to the session; the email
        // result is not needed.
        if (("all".equals(key) || "fullname".equals(key)) && syncPreference("fullname", "name")) {
            TaskExecutor.getInstance().submit(new UserNameStoreTask(this));
        }
        if (("all".equals(key) || "email".equals(key))) {
            syncPreference("email", "emailAddress");
        }
        if ("all".equals(key) || "soundoptions".equals(key)) {
            soundControl.loadPreferences();
        }
        if ("all".equals(key) || "vibration".equals(key) || "lightoptions".equals(key)) {
            notificationControl.loadPreferences();
        }
    }

    /**
     * Keeps one preference and one session property in step. A non-blank preference wins and is
     * written trimmed; a blank preference is filled from the session. Returns true only when the
     * session was updated.
     */
    private boolean syncPreference(final String preferenceName, final String sessionProperty) {
        final ClientSession session = client.getSession();
        boolean dirty = false;
        String preferenceValue = prefs.getString(preferenceName, null);
        String propertyValue = ClientSession.getValue(sessionProperty);
        // The comparison uses the untrimmed value, so " Bob" against "Bob" counts as a change
        // every time and rewrites "Bob".
        if (!StringUtils.isBlank(preferenceValue) && !preferenceValue.equals(propertyValue)) {
            dirty = true;
        }
        if (dirty) {
            preferenceValue = preferenceValue.trim();
            session.setString(sessionProperty, preferenceValue);
            ClientSession.commitEdits();
        }
        // also sync the other way.
        if (StringUtils.isBlank(preferenceValue) && !StringUtils.isBlank(propertyValue)) {
            // This commit fires onSharedPreferenceChanged for the same key; on that pass both
            // values match, so it stops there.
            prefs.edit().putString(preferenceName, propertyValue).commit();
        }
        return dirty;
    }

    /**
     * Getter.
     *
     * @return the media manager.
     */
    public final XMSMediaManager getLifecycle() {
        return lifecycle;
    }

    /**
     * Getter.
     *
     * @return the profile picture manager.
     */
    public final ProfilePictureManager getDataManager() {
        // Created on first call and kept afterwards.
        if (dataManager == null) {
            dataManager = new ProfilePictureManager(context, this);
        }
        return dataManager;
    }

    /**
     * Getter.
     *
     * @return the application context.
     */
    public final Context getAppContext() {
        return context;
    }

    /**
     * Getter.
     *
     * @return the current activity if it is a {@link FragmentActivity}, otherwise {@code null}.
     */
    public final FragmentActivity getFragmentActivity() {
        if (currentActivity instanceof FragmentActivity) {
            return (FragmentActivity) currentActivity;
        }
        return null;
    }

    /**
     * A flag indicating whether the activity is visible.
     */
    private boolean visible = false;

    /**
     * Setter.
     *
     * @param value {@code true} when it is visible to the user, {@code false} otherwise
     */
    public final void setVisible(final boolean value) {
        visible = value;
    }

    /**
     * Getter.
     *
     * @return {@code true} if the activity should be visible to the user, {@code false} otherwise
     */
    public final boolean isVisible() {
        return visible;
    }

    /**
     * Set when a Facebook login finds no account, so the registration that follows is a Facebook
     * one.
     */
    private boolean facebook;

    public final void setFacebook(final boolean value) {
        facebook = value;
    }

    /**
     * Getter for registration control.
     *
     * @param create if true it creates the registration control if it doesn't exist.
     * @return the registration control.
     */
    public final RegistrationControl getSessionCache(final boolean create) {
        // With create false this may return null.
        if (sessionCache == null && create) {
            sessionCache = new RegistrationControl(context);
        }
        return sessionCache;
    }

    /**
     * Drops the registration control.
     */
    final void clearSessionCache() {
        sessionCache = null;
    }

    /**
     * Getter.
     *
     * @return the error handler of the client.
     */
    public final XmsErrorHandler getEventDispatcher() {
        return eventDispatcher;
    }

    /**
     * Logs a fatal backend error and shows it, or keeps it until an activity is set.
     *
     * @param error the backend error.
     */
    public final void onBackendError(final ProtocolException2 error) {
        // Every error is logged, even when it is only stored.
        final EventParams params = new EventParams();
        params.put("error.id", error.getErrorCode());
        FlurryLogger.getInstance().logEventWithParams(FlurryLogger.EventType.FATAL_ERROR_FROM_BACKEND, params);
        if (currentActivity != null) {
            XMSApplication.showFatalError(currentActivity, error.toString());
        } else {
            // Only the latest error is kept; setActivity shows it once an activity exists.
            pendingError = error;
        }
    }

    /**
     * Checks the credentials of the client.
     *
     * @return true if the check succeeded, false otherwise
     */
    public final boolean connectSafely() {
        boolean isConnected = false;
        // Only ErrorCodeException means failure; other exceptions reach the caller.
        try {
            client.checkCredentials();
            isConnected = true;
        } catch (ErrorCodeException e) {
            // ignored
        }
        return isConnected;
    }

    @Override
    public final void onScreenStateChanged(final boolean interactive) {
        // Screen off clears the current activity. Screen on passes currentActivity again, which
        // after a screen-off is already null, so an activity must call setActivity again.
        setActivity(interactive ? currentActivity : null);
    }

    public final boolean isLiveEnvironment() {
        return liveEnvironment;
    }

    /**
     * Getter.
     *
     * @return the feature capabilities.
     */
    public final FeatureCapabilities getCapabilities() {
        return capabilities;
    }

    /**
     * Exports the given conversation into a file and sends it via email.
     */
    public final void exportConversation(AsyncTaskWithSpinnerActivity activity, String lastSenderId, int conversationId) {
        // lastSenderId is passed as the conversation to export and conversationId as the
        // notification id for the email share; the task is marked cancellable.
        DialogTask<Void, Void, String> submitError = new ConversationExportTask(this, activity.getSpinnerState(), lastSenderId, activity, conversationId);
        submitError.setCancellable(true);
        submitError.execute();
    }
}
