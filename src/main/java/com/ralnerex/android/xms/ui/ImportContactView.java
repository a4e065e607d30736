/*
 * Lets the user find contacts by uploading the phone's address book or a Facebook access token to
 * the server, and also offers share, search and invite buttons. The host activity must call
 * onResume(Activity) before any click is handled, because that binds the buttons and stores the
 * activity that every later UI-thread post uses. The phonebook scan runs on its own thread and
 * posts its toast and spinner reset back to the UI thread. The Facebook path runs from the click,
 * through an optional share-results dialog and the connect callback, to processFacebookScan.
 * Failures, cancellations and finished scans end in onFBConnectDone, which clears the in-progress
 * flag and refreshes the button. The two spinner flags survive recreation through
 * onSaveInstanceState and onRestoreInstanceState.
 */
package com.ralnerex.android.xms.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnerex.android.fbconnect.FBConnectHelper;
import com.ralnerex.android.xms.FlurryLogger;
import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.VcardContactsProvider;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.sdk.Client;
import com.ralnerex.sdk.ClientSession;
import com.ralnerex.sdk.ProtocolException;
import com.ralnerex.sdk.ProtocolException2;
import com.ralnerex.sdk.control.AccountControl;
import com.ralnerex.sdk.network.RestfulResult;
import com.ralnerex.util.EventParams;
import com.ralnerex.util.Log;

import java.io.IOException;

public class ImportContactView extends LinearLayout implements View.OnClickListener, FBConnectHelper.FBConnectListener {

    /**
     * Bundle keys under which onSaveInstanceState stores the two spinner flags, so
     * onRestoreInstanceState can read them back.
     */
    private static final String STATE_SHOWING_FBCONNECT = "showing.fbconnect.state";
    private static final String STATE_SHOWING_PBSPINNER = "showing.phonebook.spinner";

    /**
     * Set by onResume and null until then, so clicks and callbacks rely on onResume having run
     * first.
     */
    private Activity activity;
    private Button phonebookButton;
    private Button facebookButton, inviteFriendsButton;
    private Button searchButton, shareButton;

    /**
     * Each flag is true while its Facebook connect or scan, or its phonebook upload, is in
     * progress; onResume reads them to redraw spinners after the view is recreated.
     */
    private boolean showingFBConnect = false, showingPhonebookSpinner = false;
    /**
     * Per-click Facebook state: whether the host can show the share-results dialog, what the user
     * chose in it, and whether an account was already connected when the button was pressed.
     * Together these decide whether the dialog or the connect comes first.
     */
    private boolean supportsShareResultsDialog;
    private boolean shareResults, wasFBAlreadyConnected;

    public ImportContactView(Context context) {
        super(context);
    }

    public ImportContactView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onClick(View v) {
        Activity activity = this.activity;
        // Only the add-contacts host asks the controller to check the connection before acting.
        if (activity instanceof AddContactsActivity) {
            XmsControl.getInstance().checkConnection();
        }

        if (phonebookButton == v) {
            scanPhonebook();
            EventParams params = new EventParams();
            params.put("action.add contact", "origin.scan phonebook");
            FlurryLogger.getInstance().logEventWithParams(FlurryLogger.EventType.ADD_CONTACT, params);
        } else if (facebookButton == v) {
            // The flags are reset on each Facebook click. With an add-contacts host and an account
            // already connected, the dialog comes first and performFacebookScan reconnects
            // afterwards; otherwise connect runs first and onFBConnectSuccessful decides whether
            // to show the dialog.
            supportsShareResultsDialog = activity instanceof AddContactsActivity;
            shareResults = false;
            showingFBConnect = true;
            updateFacebookEntry();
            wasFBAlreadyConnected = FBConnectHelper.isConnected();
            if (supportsShareResultsDialog && wasFBAlreadyConnected) {
                showShareResultsDialog();
            } else {
                startFBConnect();
            }
        } else if (searchButton == v) {
            Toast.makeText(activity.getApplicationContext(), "Patience... All in good time...",
                    Toast.LENGTH_SHORT).show();
        } else if (shareButton == v) {
            shareXMS();
        } else if (inviteFriendsButton == v) {
            ActivityHelper.goToInvitation(activity, false);
        }
    }

    private void startFBConnect() {
        // The third argument is true only when no account was connected at click time.
        FBConnectHelper.startFacebookConnectAuth(activity, this, !wasFBAlreadyConnected);
        EventParams params = new EventParams();
        params.put("action.add contact", "origin.facebook");
        FlurryLogger.getInstance().logEventWithParams(FlurryLogger.EventType.ADD_CONTACT, params);
    }

    /**
     * Opens the system chooser for a plain-text send intent carrying the localized subject and
     * body, so the user picks the app that shares the message.
     */
    private void shareXMS() {
        final Intent msg = new Intent(android.content.Intent.ACTION_SEND);
        msg.setType("text/plain");
        msg.putExtra(android.content.Intent.EXTRA_SUBJECT, getContext().getString(
                R.string.add_contacts_share_msg_subject));

        final String contentStr = getContext().getString(R.string.add_contacts_share_msg_content);
        msg.putExtra(android.content.Intent.EXTRA_TEXT, contentStr);
        getContext().startActivity(
                Intent.createChooser(msg, getContext().getString(R.string.add_contacts_share_title)));
    }

    /**
     * The flag is recorded first so onResume can redraw the spinner after recreation; the button
     * stays disabled while the spinner shows, so no second upload can be started from it.
     */
    private void togglePhonebookSpinner(boolean showPB) {
        showingPhonebookSpinner = showPB;
        phonebookButton.setEnabled(!showPB);

        // sets spinner
        if (showPB) {
            Drawable spinnerDrawable = getResources().getDrawable(R.drawable.spinner);
            phonebookButton.setCompoundDrawablesWithIntrinsicBounds(spinnerDrawable, null, null, null);
        } else {
            // Restores the normal scan icon by resource id.
            phonebookButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.scan, 0, 0, 0);
        }
        findViewById(R.id.phonebook_button_spinner).setVisibility(showPB ? View.VISIBLE : View.GONE);
    }

    /**
     * This method starts uploading the user phonebook to the server.
     */
    private void scanPhonebook() {
        // Disabled at once so a double tap cannot start two uploads; the branches below re-enable
        // it, either directly or through togglePhonebookSpinner(false).
        phonebookButton.setEnabled(false);
        // Without a stored telephone number the upload does not run, and the user is sent to
        // number registration instead.
        if (ClientSession.getProperty("telephoneNumber") == null) {
            getContext().startActivity(new Intent(getContext(), RegisterNumberActivity.class));
            phonebookButton.setEnabled(true);
        } else {
            togglePhonebookSpinner(true);
            Thread msisdnThread = new Thread() {
                @Override
                public void run() {
                    // -1 means no toast; only a null sync result or an IOException sets a message.
                    int message = -1;
                    Client client = XmsControl.getInstance().getClient();
                    VcardContactsProvider contactsProvider = new VcardContactsProvider(activity);
                    try {
                        // A null result from syncAddressBook is reported as no friends found.
                        if (client.syncAddressBook(contactsProvider, true) == null) {
                            message = R.string.add_contacts_find_friends_phonebook_no;
                        }
                    } catch (IOException ioe) {
                        message = R.string.verify_dialog_connectionfailure_message;
                    } catch (ProtocolException2 pe) {
                        // An unverified number sends the user to registration on the UI thread;
                        // other protocol errors go to the shared event dispatcher. Both cases
                        // leave the message at -1.
                        if (pe.getErrorId() == ProtocolException.PHONE_NUMBER_NOT_VERIFIED) {
                            // the phone number must be verified first
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    getContext().startActivity(new Intent(getContext(), RegisterNumberActivity.class));
                                }
                            });
                        } else {
                            XmsControl.getInstance().getEventDispatcher().accept(pe);
                        }
                    }

                    // Copied into a final local so the anonymous Runnable can capture it.
                    final int msg = message;
                    // The toast and the spinner reset are posted to the UI thread because this
                    // code runs on the worker thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (msg != -1) {
                                Toast.makeText(getContext().getApplicationContext(), msg, Toast.LENGTH_SHORT)
                                        .show();
                            }
                            togglePhonebookSpinner(false);
                        }
                    });

                    // Runs after the UI post is queued, still on the worker thread.
                    XmsControl.getInstance().checkConnection();
                }
            };
            msisdnThread.start();
        }
    }

    /**
     * Called after the Facebook connect succeeded. Registers the Facebook account and then either shows the share
     * results dialog or uploads the Facebook friends list to the server.
     */
    @Override
    public void onFBConnectSuccessful(String facebookId, String accessToken) {
        // Registering and saving the account both happen before the branch; if either throws, the
        // generic failure toast is shown through onFBConnectDone.
        try {
            XmsControl.getInstance().getClient().registerFacebook(facebookId, accessToken);
            FBConnectHelper.setGoodFacebookAccount(facebookId, accessToken);
            // The dialog appears here only when it was skipped at click time because no account
            // was connected. When it was shown first, the user's choice already led here through
            // performFacebookScan, so the scan runs directly.
            if (supportsShareResultsDialog && !wasFBAlreadyConnected) {
                showShareResultsDialog();
            } else {
                processFacebookScan(accessToken);
            }
        } catch (ProtocolException2 | IOException e) {
            onFBConnectDone(getContext().getString(R.string.add_contacts_find_friends_facebook_failed), false);
        }
    }

    /**
     * Sends the token together with the user's share choice. The toast message is the server's
     * message field when the response is ok, and the failure string otherwise.
     */
    private void processFacebookScan(String accessToken) {
        String message = null;
        try {
            RestfulResult resp = AccountControl.sendFacebookAccessToken(accessToken, shareResults);
            if (resp != null && resp.isOk()) {
                message = resp.getValue("message");
                Log.d("FBConnectHelper", "Succesfully uploaded facebook token: " + message);
            } else {
                message = getContext().getString(R.string.add_contacts_find_friends_facebook_failed);
            }
        } catch (IOException e) {
            // The returns in these catch blocks still run the finally block, so onFBConnectDone
            // always follows with whatever message was set.
            message = getContext().getString(R.string.add_contacts_find_friends_facebook_failed);
            return;
        } catch (ProtocolException2 e) {
            // A duplicate credential is handed to the event dispatcher with the message left null,
            // so no toast appears.
            if (e.getErrorId() == ProtocolException.DUPLICATE_CREDENTIAL_KEY) {
                XmsControl.getInstance().getEventDispatcher().accept(e);
                return;
            }
            // Other protocol errors clear the saved Facebook account before the failure toast.
            FBConnectHelper.setGoodFacebookAccount(null, null);
            message = getContext().getString(R.string.add_contacts_find_friends_facebook_failed);
            return;
        } finally {
            onFBConnectDone(message, !wasFBAlreadyConnected);
        }
    }

    private void showShareResultsDialog() {
        // Posted to the UI thread so it can be called from the connect callback. It is skipped if
        // the activity is finishing, and dialog id 2 is shown by the host activity.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (!activity.isFinishing()) {
                    activity.showDialog(2);
                }
            }
        });
    }

    /**
     * Takes the user's share choice. If an account was connected at click time, connect runs now
     * and its success callback performs the scan; otherwise connect has already succeeded, and the
     * token is read from the session property facebook_accessToken and sent directly.
     */
    public void performFacebookScan(boolean share) {
        shareResults = share;
        if (wasFBAlreadyConnected) {
            startFBConnect(); // show the connect dialog
        } else {
            String accessToken = ClientSession.getProperty("facebook_accessToken");
            processFacebookScan(accessToken);
        }
    }

    /**
     * When user cancels the share dialog, it means they forfeit scanning the facebook uid
     */
    public void cancelFacebookScan() {
        onFBConnectCancelled();
    }

    /**
     * A null message shows nothing. The flag chooses between posting to the UI thread and running
     * in place when the caller is already on it.
     */
    private void showToast(final String message, boolean runOnUIThread) {
        Runnable showMessageRunnable = new Runnable() {
            @Override
            public void run() {
                if (message != null) {
                    Toast.makeText(getContext().getApplicationContext(), message, Toast.LENGTH_LONG).show();
                }
            }
        };

        if (runOnUIThread) {
            activity.runOnUiThread(showMessageRunnable);
        } else {
            showMessageRunnable.run();
        }
    }

    @Override
    public void onFBConnectFailed(String errorMessage) {
        onFBConnectDone(errorMessage, false);
    }

    @Override
    public void onFBConnectCancelled() {
        onFBConnectDone(null, false);
    }

    /**
     * Clears the in-progress flag before the UI refresh, so updateFacebookEntry re-enables the
     * button and hides its spinner. The refresh and the toast are posted to the UI thread, so this
     * method can be called from any thread.
     */
    private void onFBConnectDone(final String message, boolean firstTime) {
        showingFBConnect = false;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateFacebookEntry(); // remove spinner, update display name of FB user
                showToast(message, false);
            }
        });
    }

    /**
     * Toggles the facebook user name
     */
    private void updateFacebookEntry() {
        // The method handles two things: the name line depends on whether an account is connected,
        // and the button state depends on showingFBConnect.
        final TextView nameView = (TextView) findViewById(R.id.add_contacts_find_friends_facebook_name);
        if (nameView != null) {

            if (FBConnectHelper.isConnected()) {
                facebookButton.setText(R.string.add_contacts_find_contacts_scan_button);

                // The name is fetched in the background and prefixed with a one-character
                // placeholder, which onPostExecute covers with the small Facebook icon; for
                // example, a name N becomes "F N", with the span over indices 0 to 1.
                new AsyncTask<Object, Object, String>() {
                    @Override
                    protected String doInBackground(Object... paramVarArgs) {
                        String name = FBConnectHelper.getFacebookName();
                        return name == null ? null : "F " + name;
                    }

                    @Override
                    protected void onPostExecute(String nameStr) {
                        if (nameStr != null) {
                            // replaces the leading character with the Facebook icon
                            SpannableString ss1 = new SpannableString(nameStr);
                            Drawable d = getResources().getDrawable(R.drawable.facebook_small);
                            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                            ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
                            ss1.setSpan(span, 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                            nameView.setText(ss1);
                            nameView.setVisibility(View.VISIBLE);
                        } else {
                            // A connected helper that returns no name is treated as not connected:
                            // the flag is cleared and the button shows its connect text again.
                            wasFBAlreadyConnected = false; // reset the value
                                                           // here
                            facebookButton.setText(R.string.add_contacts_find_contacts_facebook_button);
                            nameView.setVisibility(View.GONE);
                        }
                    }
                }.execute();
            } else {
                facebookButton.setText(R.string.add_contacts_find_contacts_facebook_button);
                nameView.setVisibility(View.GONE);
            }
        }

        // A running connect shows a disabled button with a spinner; otherwise the button is
        // enabled and shows its normal icon.
        if (showingFBConnect) {
            facebookButton.setEnabled(false);
            // sets spinner
            Drawable spinnerDrawable = getResources().getDrawable(R.drawable.spinner);
            facebookButton.setCompoundDrawablesWithIntrinsicBounds(spinnerDrawable, null, null, null);
            findViewById(R.id.facebook_button_spinner).setVisibility(View.VISIBLE);
        } else {
            facebookButton.setEnabled(true);
            findViewById(R.id.facebook_button_spinner).setVisibility(View.GONE);
            facebookButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.facebook, 0, 0, 0);
        }
    }

    /**
     * Must be called from the host's onResume. It binds the buttons and then redraws the saved
     * state; the invite button is bound only for the add-contacts host, so inviteFriendsButton
     * stays null otherwise.
     */
    public void onResume(Activity activity) {
        this.activity = activity;
        phonebookButton = (Button) findViewById(R.id.add_contacts_find_friends_phonebook_button);
        phonebookButton.setOnClickListener(this);

        facebookButton = (Button) findViewById(R.id.add_contacts_find_friends_facebook_button);
        facebookButton.setOnClickListener(this);

        searchButton = (Button) findViewById(R.id.add_contacts_find_contacts_search_button);
        searchButton.setOnClickListener(this);

        shareButton = (Button) findViewById(R.id.add_contacts_find_contacts_share_button);
        shareButton.setOnClickListener(this);

        if (activity instanceof AddContactsActivity) {
            inviteFriendsButton = (Button) findViewById(R.id.add_contacts_invite_friends_button);
            inviteFriendsButton.setOnClickListener(this);
        }

        updateFacebookEntry();
        // A connect that was running when the view was paused or recreated is resumed through the
        // helper, with this view as the listener.
        if (showingFBConnect) {
            FBConnectHelper.restore(activity, this);
        }

        if (showingPhonebookSpinner) {
            togglePhonebookSpinner(true);
        }
    }

    /**
     * Pauses the helper only while a connect is running, which matches the restore in onResume.
     */
    public void onPause() {
        if (showingFBConnect) {
            FBConnectHelper.pause();
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(STATE_SHOWING_FBCONNECT, showingFBConnect);
        outState.putBoolean(STATE_SHOWING_PBSPINNER, showingPhonebookSpinner);
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Missing keys default to false, so no spinner is restored.
        showingFBConnect = savedInstanceState.getBoolean(STATE_SHOWING_FBCONNECT, false);
        showingPhonebookSpinner = savedInstanceState.getBoolean(STATE_SHOWING_PBSPINNER, false);
    }
}
