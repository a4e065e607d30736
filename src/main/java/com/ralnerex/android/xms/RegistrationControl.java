/*
 * Holds one registration's phone number, state and pending SMS receiver, and moves the state
 * through the verification steps. Entry points such as startVerification, requestVerificationCode,
 * performLogin and resumeVerification hand work to runnables and listeners. These report back
 * through completeVerification, handleClientError, handleConnectionError and onTimeout. State
 * changes made here go through setRegistrationState, which persists the state in shared
 * preferences and posts it to the attached VerifyingActivity; reaching VERIFIED_STATE also starts
 * contact sync and discovery. createDialog turns the current state into its alert, and static
 * helpers read and finalize the persisted state without an instance.
 */
package com.ralnerex.android.xms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Pair;
import android.widget.TextView;

import com.ralnerex.android.account.AccountCreator;
import com.ralnerex.android.commons.AndroidUtils;
import com.ralnerex.android.commons.SmsUtils;
import com.ralnerex.android.fbconnect.AbstractFBConnectXMSAuthorization;
import com.ralnerex.android.sync.XmsHelper;
import com.ralnerex.android.xms.helpers.ActivityHelper;
import com.ralnerex.android.xms.helpers.ActivityHolder;
import com.ralnerex.android.xms.ui.VerifyingActivity;
import com.ralnerex.android.xms.ui.WelcomeBackActivity;
import com.ralnerex.http.HttpStatusException;
import com.ralnerex.sdk.Client;
import com.ralnerex.sdk.ClientSession;
import com.ralnerex.sdk.ConfigInfo;
import com.ralnerex.sdk.ProtocolException;
import com.ralnerex.sdk.ProtocolException2;
import com.ralnerex.sdk.events2.UserUtils;
import com.ralnerex.sdk.network.RestServiceCaller;
import com.ralnerex.sdk.network.RestfulResult;
import com.ralnerex.util.EventParams;
import com.ralnerex.util.Log2;
import com.ralnerex.util.TaskExecutor;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Drives the phone number registration and verification workflow and keeps its current state.
 */
public final class RegistrationControl implements SmsReceiverListener {
  private static final String SDK_LOG_PREFIX = "RegistrationControl";

  /**
   * Preference key for the current state. setRegistrationState and markRegistrationComplete write
   * it, and readRegistrationState reads it.
   */
  static final String PREF_REGISTRATION_STATE = "RegistrationControl.REGISTRATION_STATE";
  static final String PREF_PHONE_NUMBER = "PHONE_NUMBER";
  static final String PREF_PHONE_NUMBER_PREFIX = "PHONE_NUMBER_PREFIX";

  /**
   * States are stored in preferences as ints and read back on construction, so renumbering a state
   * changes the meaning of a state already stored. No state uses the value 3.
   */
  public static final int INITIAL_REGISTRATION_STATE = 0;
  public static final int REQUESTING_VERIFICATION_STATE = 1;
  public static final int FACEBOOK_NUMBER_MISMATCH_STATE = 2;
  public static final int VERIFIED_STATE = 4;
  public static final int DISCOVERY_STATE = 5;
  public static final int UNKNOWN_ERROR_STATE = 6;
  public static final int SMS_TIMED_OUT_STATE = 7;
  public static final int CONNECTION_ERROR_STATE = 8;
  public static final int INVALID_PHONE_NUMBER_STATE = 9;
  public static final int SMS_NOT_AVAILABLE_ERROR_STATE = 10;
  public static final int CANCEL_STATE = 11;
  public static final int CLIENT_DISCOVERED_STATE = 12;
  public static final int COMPLETE_STATE = 13;
  /** Allows a new verification code request to start over. */
  public static final int VERIFICATION_RETRY_STATE = 14;
  public static final int GET_VERIFICATION_SMS_STATE = 15;

  /**
   * SMS_TIMEOUT limits the wait for the SMS the app sends itself in requestVerificationCode; the
   * longer limit covers the server-sent SMS in requestCodeViaSms.
   */
  private static final int SMS_TIMEOUT = 120 * 1000; // 120s
  private static final int SMS_TIMEOUT_OPTIMIZATION = 1800 * 1000; // 30mins

    /**
     * An empty array used only as a monitor; CodeVerificationRunnable holds it while checking a
     * code. It is a separate monitor from this, which guards registrationState.
     */
    final byte[] lock = new byte[0];

    /**
     * resumeVerification sets this flag, and setRegistrationState reads it to pick the logged
     * verification type. It is volatile, so writes are visible to the worker threads that change
     * the state.
     */
    volatile boolean smsRequested;

    final Context context;
    final XmsControl appComponent;

    final EmailVerificationManager verifier;

    /**
     * Guarded by this in getRegistrationState and setRegistrationState; the constructor restores
     * it from preferences, and DiscoveryRunnable reads the field directly.
     */
    int registrationState;
    private VerifyingActivity verifyingActivity;
    /**
     * Example number taken from an INVALID_PHONENUMBER error; it selects which text the
     * invalid-number dialog uses.
     */
    private String examplePhoneNumber;

    /**
     * Starts as the user display name, and setFullName replaces it; FacebookAuthorization sends it
     * to the server as the full name.
     */
    String deviceId;

    private String phoneNumber;
    private String phonePrefix;

    /**
     * The receiver currently waiting for a verification SMS, or null. Each register call replaces
     * it, and cancelSmsTimeout unregisters it and clears the field.
     */
    private SmsReceiver smsTimeout;
    /**
     * Set by onTimeout; when null, the SMS-timeout dialog uses the default text.
     */
    private String timeoutMessage;

    public RegistrationControl(final Context context) {
        this.context = context;
        appComponent = XmsControl.initialize(context);
        deviceId = UserUtils.getDisplayName();
        final FlurryLogger flurryLogger = FlurryLogger.getInstance();
        verifier = EmailVerificationManager.getInstance(appComponent, flurryLogger);
        final SharedPreferences preferences = appComponent.getPreferences();
        // Restores the last persisted state so a recreated instance continues where it stopped;
        // INITIAL_REGISTRATION_STATE when none was stored.
        registrationState = readRegistrationState(preferences);
    }

    public EmailVerificationManager getVerifier() {
        return verifier;
    }

    /**
     * Sets phone number and country code used in the registration process.
     * @param countryCode Phone country code
     * @param phoneNumber Phone number
     */
    public void startVerification(final String countryCode, final String phoneNumber) {
        this.phonePrefix = countryCode;
        this.phoneNumber = phoneNumber;
        // Passes whether storage is logged in as skipCodeRequest.
        beginRegistration(appComponent.getStorage().isLoggedIn());
    }

    public void resumeVerification(final String countryCode, final String phoneNumber, final boolean smsUsed) {
        this.phonePrefix = countryCode;
        this.phoneNumber = phoneNumber;
        // Makes setRegistrationState log a with-SMS or existing-number verification type.
        smsRequested = true;
        // Setting VERIFIED_STATE here starts the logging, contact sync and discovery chain in
        // setRegistrationState.
        setRegistrationState(VERIFIED_STATE);
    }

    /**
     * Triggers activity returning intent
     * @param holder the Activity executing the action
     */
    public void runWelcomeBackCheck(final ActivityHolder holder) {
        // The task builds the welcome-back intent in the background and starts it only if the
        // activity is still alive.
        new RegistrationIntentTask(this, holder).execute();
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setFullName(final String fullName) {
        deviceId = fullName;
        // commit writes synchronously, so the name is stored before this method returns.
        appComponent.getPreferences().edit().putString("fullname", fullName).commit();
    }

    public String getVerificationToken() {
        return verifier.getEmailAddress();
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getPhonePrefix() {
        return phonePrefix;
    }

    public String getFullPhoneNumber() {
        // Plain concatenation: prefix "+44" and number "7700900123" give "+447700900123".
        return phonePrefix + phoneNumber;
    }

    public int getRegistrationState() {
        // Locking on this pairs with setRegistrationState, so readers see the most recently
        // written state.
        synchronized (this) {
            return registrationState;
        }
    }

    public Dialog createDialog(final Activity activity, final int id) {
        final Dialog dialog;

        // Only the states below get a dialog; every other state returns null, so callers must
        // handle a null dialog.
        switch (getRegistrationState()) {
            case INVALID_PHONE_NUMBER_STATE: {
                String message;
                // A null example number selects the challenge text, and any other value selects
                // the invalid-number text; both get the entered number and the example as
                // arguments.
                if (examplePhoneNumber == null) {
                    message = context.getString(R.string.wrm_alert_verification_challenge, phonePrefix + phoneNumber, "" + examplePhoneNumber);
                } else {
                    message = context.getString(R.string.wrm_alert_verification_invalid_number, phonePrefix + phoneNumber, "" + examplePhoneNumber);
                }
                dialog = new AlertDialog.Builder(activity).setTitle(R.string.wrm_alert_invalid_number).setMessage(message).setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(R.string.ok, new DialogDismissListener(this)).create();
                dialog.setCanceledOnTouchOutside(false);
                break;
            }

            case SMS_NOT_AVAILABLE_ERROR_STATE:
                dialog = new AlertDialog.Builder(activity).setTitle(R.string.wrm_alert_activation_sms_not_available).setMessage(R.string.wrm_alert_activation_activation_sms_not_available_message).setIcon(android.R.drawable.ic_dialog_info).setPositiveButton(R.string.wrm_dismiss, new DismissDialogClickListener(this, activity, id)).create();
                dialog.setCanceledOnTouchOutside(false);
                break;

            case SMS_TIMED_OUT_STATE:
                final String message = timeoutMessage == null ? context.getString(R.string.wrm_alert_activation_sms_timed_out_message) : timeoutMessage;
                dialog = new AlertDialog.Builder(activity).setTitle(R.string.wrm_alert_activation_sms_timed_out).setMessage(message).setIcon(android.R.drawable.ic_dialog_info).setPositiveButton(R.string.wrm_dismiss, new ActivityDismissListener(this, activity, id)).create();

                // Need to use a TextView to support link clicks
                if (timeoutMessage != null) {
                    final SpannableString spannableMessage = new SpannableString(message);
                    Linkify.addLinks(spannableMessage, Linkify.WEB_URLS);
                    // The dialog is shown first so that its message TextView exists for
                    // findViewById. The text is then swapped for the linkified copy, and
                    // LinkMovementMethod makes web links clickable.
                    dialog.show();
                    final TextView textView = (TextView) dialog.findViewById(android.R.id.message);
                    textView.setText(spannableMessage);
                    textView.setMovementMethod(LinkMovementMethod.getInstance());
                }
                dialog.setCanceledOnTouchOutside(false);
                break;

            case CONNECTION_ERROR_STATE:
                try {
                    // Closes the verifying activity's progress dialog with id 0 so it does not
                    // stay beneath the connection alert.
                    if (verifyingActivity != null) {
                        verifyingActivity.dismissDialog(0);
                    }
                } catch (IllegalArgumentException ex) {
                    // When Progress Dialog with specified id is not found
                }
                dialog = new AlertDialog.Builder(activity).setTitle(R.string.wrm_alert_connection_failure).setMessage(R.string.wrm_alert_connection_failure_message).setIcon(android.R.drawable.ic_dialog_info).setPositiveButton(R.string.wrm_alert_retry, new NegativeChoiceListener(this)).create();
                dialog.setCanceledOnTouchOutside(false);
                break;

            case FACEBOOK_NUMBER_MISMATCH_STATE:
                dialog = new AlertDialog.Builder(activity).setTitle(context.getString(R.string.wrm_alert_facebook_account_mismatch_title, phoneNumber)).setMessage(R.string.wrm_alert_facebook_account_mismatch_message).setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(R.string.wrm_try_again, new LogoutConfirmListener(this)).setNegativeButton(R.string.wrm_quit, new PositiveChoiceListener(this)).create();
                dialog.setOnCancelListener(new DialogCancelListener(this));
                // Back can cancel this dialog, which DialogCancelListener handles, but a touch
                // outside it cannot.
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(false);
                break;

            default:
                dialog = null;
        }
        return dialog;
    }

    /**
     * Creates a new {@link Intent} that brings Welcome Back screen.
     * @param fromRegistration Activity start flags will be different depending from what screen the intent was
     *        created.
     */
    public Intent createWelcomeBackIntent(final boolean fromRegistration) {
        // The ArrayList goes into the intent as a Serializable extra. A failed lookup leaves it
        // empty, and the intent is still built.
        final ArrayList<Object> numbers = new ArrayList<Object>();
        try {
            numbers.addAll(appComponent.getClient().getVerifiedNumbers());
        } catch (final ProtocolException2 ex) {
            // Protocol errors go to the event dispatcher; any other failure is only logged.
            XmsControl.initialize(context).getEventDispatcher().accept(ex);
        } catch (final Exception e) {
            Log2.error(SDK_LOG_PREFIX, "Could not retrieve registered phone numbers.", e);
        }
        // Stays empty when the name lookup fails.
        String name = "";
        try {
            name = appComponent.getClient().getEventBus().getDemographic("name", true);
        } catch (final IOException ex) {
            Log2.error(SDK_LOG_PREFIX, "Error on getDemographicsValue()", ex);
        } catch (final ProtocolException2 ex) {
            XmsControl.initialize(context).getEventDispatcher().accept(ex);
        }
        final Intent welcomeBack = new Intent(context, WelcomeBackActivity.class).putExtra("wb_full_name", name).putExtra("wb_numbers", numbers);
        // From registration, the intent gets FLAG_ACTIVITY_CLEAR_TOP and the wb_from_registration
        // extra; otherwise FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing screen forward.
        if (fromRegistration) {
            welcomeBack.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            welcomeBack.putExtra("wb_from_registration", true);
        } else {
            welcomeBack.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        }
        return welcomeBack;
    }

    /**
     * Synchronized so the state check and the state change are one step, which stops two callers
     * from both submitting a RegistrationVerifyTask.
     */
    public synchronized void beginRegistration(final boolean skipCodeRequest) {
        if (getRegistrationState() == REQUESTING_VERIFICATION_STATE) {
            return;
        }
        setRegistrationState(REQUESTING_VERIFICATION_STATE);
        TaskExecutor.getInstance().submit(new RegistrationVerifyTask(this, skipCodeRequest));
    }

    public void requestVerificationCode(final String countryCode, final boolean useFacebook) {
        // Only a retry or an ongoing request may continue, and a retry first moves back to
        // requesting. Any other state returns without contacting the server.
        if (getRegistrationState() == VERIFICATION_RETRY_STATE) {
            setRegistrationState(REQUESTING_VERIFICATION_STATE);
        } else if (getRegistrationState() != REQUESTING_VERIFICATION_STATE) {
            return;
        }
        if (XmsControl.isEmulator()) {
            Log2.debug(SDK_LOG_PREFIX, "Running on emulator (sending SMS is not supported).");
            requestCodeViaSms(countryCode, useFacebook);
        } else {
            try {
                final Client client = appComponent.getClient();
                client.connectSynchronously();
                String smsCode;
                try {
                    // The returned code is sent by SMS below; a null code uses the server-sent
                    // path instead.
                    smsCode = client.requestClientVerificationCode(countryCode, useFacebook);
                } catch (final ProtocolException2 ex) {
                    // Only OPERATION_NOT_ALLOWED falls back to a server-sent SMS. Other protocol
                    // errors are rethrown to the outer handler, where an already-verified code
                    // still completes verification.
                    if (ProtocolException.OPERATION_NOT_ALLOWED != ex.getErrorId()) {
                        Log2.debug(SDK_LOG_PREFIX, "Request failed! error id: " + ex.getErrorId() + ", error code: " + ex.getErrorCode());
                        throw ex;
                    }
                    Log2.debug(SDK_LOG_PREFIX, "Request failed! Operation not allowed.");
                    requestCodeViaSms(countryCode, useFacebook);
                    return;
                }
                if (smsCode != null) {
                    // The receiver is registered before sending, so a reply that arrives while
                    // sendSms runs is still caught. SmsCodeListener transforms the received code
                    // or, after 120 seconds, decides on the fallback.
                    smsTimeout = new SmsReceiver(new SmsCodeListener(this, countryCode, useFacebook), context, countryCode, smsCode, smsCode).register(SMS_TIMEOUT);
                    final String verificationMessage = smsCode + " " + context.getString(R.string.wrm_verification_sms_body);
                    Log2.debug(SDK_LOG_PREFIX, "Sending verification code to: " + countryCode + "...");
                    // The message is the code, a space and the localized body; for example, code
                    // "4821" gives "4821 " followed by that text. VerificationSendCallback
                    // switches to the server path if sending fails.
                    SmsUtils.sendSms(countryCode, verificationMessage, context, new VerificationSendCallback(this, countryCode, useFacebook));
                } else {
                    requestCodeViaSms(countryCode, useFacebook);
                }
            } catch (final IOException e) {
                if (e instanceof HttpStatusException && ((HttpStatusException) e).getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                    // A 404 response falls back to a verification code sent via SMS by the backend
                    requestCodeViaSms(countryCode, useFacebook);
                } else {
                    handleConnectionError(e);
                }
            } catch (final ProtocolException2 e) {
                // A code the server reports as already verified counts as success.
                if (e.getErrorId() == ProtocolException.VERIFICATION_CODE_ALREADY_VERIFIED) {
                    completeVerification();
                } else {
                    handleClientError(e);
                }
            }
        }
    }

    void requestCodeViaSms(final String countryCode, final boolean useFacebook) {
        Log2.debug(SDK_LOG_PREFIX, "Requesting backend to send verification code via SMS...");
        try {
            final Client client = appComponent.getClient();
            client.connectSynchronously();
            // Registered before the request, with this instance as listener and a 30-minute limit.
            // It overwrites smsTimeout, which is why VerificationSendCallback cancels the earlier
            // receiver before calling this method.
            smsTimeout = new SmsReceiver(this, context).register(SMS_TIMEOUT_OPTIMIZATION);
            // The server request is sent only while the state is still
            // REQUESTING_VERIFICATION_STATE.
            if (getRegistrationState() == REQUESTING_VERIFICATION_STATE) {
                client.requestVerificationCode(countryCode, useFacebook);
                // On an emulator, the SMS text is read back from an interception service queried
                // with the number.
                if (XmsControl.isEmulator()) {
                    final Hashtable<String, String> parameters = new Hashtable<String, String>();
                    parameters.put("telephoneNumber", countryCode);
                    final RestfulResult result = RestServiceCaller.getInstance().callService4(GetMessageRequest.GET_MESSAGE, parameters);
                    Log2.debug(SDK_LOG_PREFIX, "SMS interception service result: " + result);
                    String verificationCode = null;
                    if (result != null) {
                        final String interceptedSms = result.getValue("message").trim();
                        // Takes the first run of 3 to 10 digits: "Your code is 4821." gives
                        // "4821". If nothing matches, the code stays null.
                        final Matcher matcher = Pattern.compile("\\D?(\\d{3,10})\\D*").matcher(interceptedSms);
                        if (matcher.find()) {
                            verificationCode = matcher.group(1);
                        }
                    }

                    Log2.debug(SDK_LOG_PREFIX, "Verification code: " + verificationCode);
                    Log2.debug(SDK_LOG_PREFIX, "Your telephone number verification code is: " + verificationCode);
                    // With auto-verify configured, the receiver is dropped and the code is
                    // verified directly, as if it had arrived by SMS.
                    if (ConfigInfo.getValue("ralnerex.emulator.autoverify")) {
                        smsTimeout.unregister();
                        onCodeReceived(verificationCode);
                    }
                }
            }
        } catch (final IOException e) {
            handleConnectionError(e);
        } catch (final ProtocolException2 e) {
            if (e.getErrorId() == ProtocolException.VERIFICATION_CODE_ALREADY_VERIFIED) {
                completeVerification();
            } else {
                handleClientError(e);
            }
        }
    }

    public void cancelRegistration() {
        // The SMS receiver is always released, while VERIFIED_STATE and DISCOVERY_STATE are kept
        // so cancelling cannot undo a finished verification.
        cancelSmsTimeout();
        final int currentState = getRegistrationState();
        if (currentState != DISCOVERY_STATE && currentState != VERIFIED_STATE) {
            setRegistrationState(CANCEL_STATE);
        }
    }

    /**
     * When logged in to Facebook, registers that account, uploads its token and registers the number
     * the server returns for it.
     * A ProtocolException2 is dispatched and returns before the number is saved or the state
     * changes.
     */
    void completeVerification() {
        Log2.debug(SDK_LOG_PREFIX, "Client verification was successful.");
        if (appComponent.getStorage().isLoggedIn()) {
            try {
                appComponent.getStorage().getActiveOrRestoredSession();
                final RestfulResult result = appComponent.getClient().getSessionControl().uploadFacebookAccessToken(appComponent.getStorage().getSessionAccessToken());
                // A null or failed result skips registering a number, but the method still goes on
                // to VERIFIED_STATE.
                if (result != null && result.isOk()) {
                    final String number = result.getResult();
                    appComponent.getClient().getNetworkController().registerPhoneNumber(number);
                }
            } catch (final ProtocolException2 ex) {
                appComponent.getEventDispatcher().accept(ex);
                return;
            } catch (final Exception e) {
                handleConnectionError(e);
                return;
            }
        }

        appComponent.getClient().getSession().setString("telephoneNumber", getFullPhoneNumber());
        ClientSession.commitEdits();
        // Setting VERIFIED_STATE logs the step and starts contact sync and discovery from
        // setRegistrationState.
        setRegistrationState(VERIFIED_STATE);
    }

    void handleClientError(final ProtocolException2 e) {
        switch (e.getErrorId()) {
        case ProtocolException.INVALID_PHONENUMBER:
            // Kept for the invalid-number dialog that createDialog builds.
            examplePhoneNumber = e.getParameter("errorParameters:example_phone_number");
            setRegistrationState(INVALID_PHONE_NUMBER_STATE);
            break;

        case ProtocolException.CONFIRM_NEW_ACCOUNT:
            cancelSmsTimeout();
            final String credentialTypes = e.getParameter("errorParameters:credentialTypes");
            // A credential list that mentions facebook leads to the mismatch dialog; otherwise
            // registration restarts.
            if (credentialTypes.contains("facebook")) {
                setRegistrationState(FACEBOOK_NUMBER_MISMATCH_STATE);
            } else {
                // Leaving REQUESTING_VERIFICATION_STATE first is required, because
                // beginRegistration returns at once while that state is set.
                setRegistrationState(GET_VERIFICATION_SMS_STATE);
                beginRegistration(true);
            }
            break;
        default:
            // Error ids not handled above are dispatched and end in UNKNOWN_ERROR_STATE.
            XmsControl.initialize(context).getEventDispatcher().accept(e);
            setRegistrationState(UNKNOWN_ERROR_STATE);
        }
    }

    /**
     * Accepts null, which FacebookAuthorization passes. The state is set before logging, and a
     * null exception or one without a message logs "Connection failure".
     */
    void handleConnectionError(final Exception e) {
        setRegistrationState(CONNECTION_ERROR_STATE);
        final String DEFAULT_MESSAGE = "Connection failure";
        if (e == null) {
            Log2.logError(SDK_LOG_PREFIX, DEFAULT_MESSAGE);
        } else {
            Log2.error(SDK_LOG_PREFIX, e.getMessage() != null ? e.getMessage() : DEFAULT_MESSAGE, e);
        }
    }

    public void setVerifyingActivity(final VerifyingActivity activity) {
        this.verifyingActivity = activity;
    }

    void setRegistrationState(final int registrationState) {
        synchronized (this) {
            // Persisted with commit under the same lock, so the field and the stored value change
            // together.
            this.registrationState = registrationState;
            XmsControl.initialize(context).getPreferences().edit().putInt(PREF_REGISTRATION_STATE, this.registrationState).commit();
        }
        // Reaching VERIFIED_STATE logs the verification type, submits ContactSyncRunnable, moves
        // on to DISCOVERY_STATE through a recursive call and submits DiscoveryRunnable, so
        // VERIFIED_STATE does not stay the persisted state.
        if (getRegistrationState() == VERIFIED_STATE) {
            RegistrationLogger.VerificationType verificationType;
            // For example, logged in with an account available from chat and smsRequested true
            // gives FACEBOOK_WITH_EXISTING_NUMBER, while not logged in with smsRequested false
            // gives NEW_WITHOUT_SMS.
            if (appComponent.getStorage().isLoggedIn() && XmsHelper.isXmsAccountFromChatAvailable(appComponent.getPreferences())) {
                if (smsRequested) {
                    verificationType = RegistrationLogger.VerificationType.FACEBOOK_WITH_EXISTING_NUMBER;
                } else {
                    verificationType = RegistrationLogger.VerificationType.FACEBOOK_WITH_NEW_NUMBER;
                }
            } else if (smsRequested) {
                verificationType = RegistrationLogger.VerificationType.NEW_WITH_SMS;
            } else {
                verificationType = RegistrationLogger.VerificationType.NEW_WITHOUT_SMS;
            }
            final SharedPreferences preferences = appComponent.getPreferences();
            final FlurryLogger logger = FlurryLogger.getInstance();
            final EventParams params = new EventParams();
            params.put("Verification type", verificationType.getDescription());
            RegistrationLogger.logStepWithParams(RegistrationLogger.PassedSteps.REGISTRATION_VERIFICATION_COMPLETED, params, preferences, logger);
            TaskExecutor.getInstance().submit(new ContactSyncRunnable(this));
            // DISCOVERY_STATE is set before DiscoveryRunnable starts, so after its wait that
            // runnable finds DISCOVERY_STATE unless discovery or an error has changed it.
            setRegistrationState(DISCOVERY_STATE);
            TaskExecutor.getInstance().submit(new DiscoveryRunnable(this));
        }
        // Posts the state that is current now, which after the VERIFIED_STATE branch is
        // DISCOVERY_STATE or later, so the activity does not receive VERIFIED_STATE from this
        // call.
        if (verifyingActivity != null) {
            verifyingActivity.postState(getRegistrationState());
        }
    }

    public static Pair<String, String> getStoredPhoneNumber() {
        final SharedPreferences preferences = XmsControl.getInstance().getPreferences();
        // Missing values come back as empty strings.
        final String prefix = preferences.getString(PREF_PHONE_NUMBER_PREFIX, "");
        final String number = preferences.getString(PREF_PHONE_NUMBER, "");
        return new Pair<String, String>(prefix, number);
    }

    public static void markRegistrationComplete(final XmsControl component) {
        final SharedPreferences preferences = component.getPreferences();
        // A stored COMPLETE_STATE returns before the session cache is cleared or the step is
        // logged again, so repeated calls have no further effect.
        if (readRegistrationState(preferences) == RegistrationControl.COMPLETE_STATE) {
            return;
        }
        component.clearSessionCache();
        preferences.edit().putInt(PREF_REGISTRATION_STATE, RegistrationControl.COMPLETE_STATE).commit();
        RegistrationLogger.logStep(RegistrationLogger.PassedSteps.REGISTRATION_COMPLETED, preferences, FlurryLogger.getInstance());
    }

    public static int readRegistrationState(final SharedPreferences preferences) {
        // Returns INITIAL_REGISTRATION_STATE (0) when no state was ever stored.
        return preferences.getInt(RegistrationControl.PREF_REGISTRATION_STATE, RegistrationControl.INITIAL_REGISTRATION_STATE);
    }

    public static boolean finishIfDiscovered(final Activity activity, final XmsControl appComponent) {
        // Reads the persisted state, so it works without a RegistrationControl instance.
        final boolean discoveryComplete = readRegistrationState(appComponent.getPreferences()) == RegistrationControl.CLIENT_DISCOVERED_STATE;
        if (discoveryComplete) {
            // Marking complete first means a second call sees COMPLETE_STATE and returns false, so
            // the invite screen and account creation start only once.
            markRegistrationComplete(appComponent);
            ActivityHelper.openInviteFrom(activity, ActivityHelper.InviteActionOriginator.REGISTRATION);
            TaskExecutor.getInstance().submit(new AccountCreator(activity));
        }
        return discoveryComplete;
    }

    @Override
    public void onCodeReceived(final String code) {
        // Called by SmsReceiver, by SmsCodeListener with the transformed code, and by the emulator
        // auto-verify path; verification runs on the executor, and the receiver is released right
        // after.
        TaskExecutor.getInstance().submit(new CodeVerificationRunnable(this, code));
        cancelSmsTimeout();
    }

    @Override
    public void onTimeout() {
        // Only a timeout during an active request changes the state. If the first listed SMS app
        // package is installed, the timeout message gets a support address; any other listed app
        // gives a generic message, and none leaves the default dialog text.
        if (getRegistrationState() == REQUESTING_VERIFICATION_STATE) {
            final Set<String> gosmsPackage = AndroidUtils.getInstalledPackages(context, new String[]{"com.jb.gosms", "com.handcent.nextsms", "com.p1.chompsms"});
            if (gosmsPackage.contains("com.jb.gosms")) {
                timeoutMessage = context.getString(R.string.wrm_error_sms_not_available_for_go_sms_pro, "http://support.example/entries/go-sms-pro-issue");
            } else if (!gosmsPackage.isEmpty()) {
                timeoutMessage = context.getString(R.string.wrm_error_sms_not_available_with_sms_app);
            } else {
                timeoutMessage = null;
            }
            Log2.debug(SDK_LOG_PREFIX, "checkTimeoutReasonErrorMsg --> " + timeoutMessage);
            setRegistrationState(SMS_TIMED_OUT_STATE);
        }
        cancelSmsTimeout();
    }

    void cancelSmsTimeout() {
        // Copied to a local so the null check and the unregister use the same receiver.
        final SmsReceiver receiver = smsTimeout;
        if (receiver != null) {
            receiver.unregister();
            smsTimeout = null;
        }
    }

    public AbstractFBConnectXMSAuthorization performLogin(final ActivityHolder holder) {
        // The result of the login is reported to FacebookAuthorization.onResult, which moves the
        // state on.
        return new FacebookAuthorization(this, holder);
    }
}
