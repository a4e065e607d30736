/*
 * Shows the phone-number verification screen and reacts to integer registration states reported by
 * a RegistrationControl taken from the XmsControl session cache. onResume binds the activity to
 * that RegistrationControl and to XmsControl, and onPause unbinds both, so state reports are only
 * attached to it while it is in the foreground. States reported through postState are posted to
 * the UI thread as a VerifyingRetryRunnable, and handleState toggles the loading indicator, shows
 * dialogs, submits a resend task, starts FacebookLoginManager login or moves on to
 * RegisterNumberActivity. The login result returns through onActivityResult with request code 1
 * and is forwarded to the authorization object from verifier.performLogin.
 */
package com.ralnerex.android.xms.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralnerex.android.fbconnect.AbstractFBConnectXMSAuthorization;
import com.ralnerex.android.xms.FacebookLoginManager;
import com.ralnerex.android.xms.FlurryLogger;
import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.RegistrationControl;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.android.xms.helpers.ActivityHelper;
import com.ralnerex.android.xms.helpers.DialogTask;
import com.ralnerex.android.xms.ui.base.ActionBarActivity;
import com.ralnerex.util.Log2;
import com.ralnerex.util.TaskExecutor;

public class VerifyingActivity extends ActionBarActivity implements View.OnClickListener {
    protected static final String TAG = VerifyingActivity.class.getSimpleName();

    private Button verifyButton;
    private View loadingView;
    private final FlurryLogger flurryLogger;

    private final XmsControl xmsControl;
    /**
     * Package-private and null until onResume finds a session; onShown refills it if it is still
     * null.
     */
    RegistrationControl verifier;

    /**
     * Used by the framework; takes the singleton logger and control, while the package-private
     * constructor below lets callers pass their own.
     */
    public VerifyingActivity() {
        this(FlurryLogger.getInstance(), XmsControl.getInstance());
    }

    VerifyingActivity(final FlurryLogger flurryLogger, final XmsControl xmsControl) {
        this.flurryLogger = flurryLogger;
        this.xmsControl = xmsControl;
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.verifying);

        // The button with the cancel id is kept as verifyButton, and onClick compares the clicked
        // view against it by identity.
        verifyButton = (Button) findViewById(R.id.verifying_cancel_button);
        loadingView = findViewById(R.id.verifying_loading_progress);

        final TextView summaryText = (TextView) findViewById(R.id.verifying_summary);
        summaryText.setText(Html.fromHtml(getString(R.string.verifying_instruction)), TextView.BufferType.SPANNABLE);

        // set button listeners
        verifyButton.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Without a cached session there is nothing to verify, so the user is sent home and the
        // return keeps the code below from dereferencing a null verifier.
        verifier = xmsControl.getSessionCache(false);
        if (verifier == null) {
            ActivityHelper.openHome(this);
            finish();
            return;
        }
        xmsControl.setActivity(this);

        final TextView numberText = (TextView) findViewById(R.id.verifying_number_text);
        final CharSequence numberPreText = getApplicationContext()
                .getText(R.string.verifying_number_text_1);
        final CharSequence numberText2 = getApplicationContext()
                .getText(R.string.verifying_number_text_2);
        // Builds HTML of the first text, the bold number and a line break before the second text;
        // for a number +15551234 the middle part is " <b>+15551234</b><br>".
        numberText.setText(Html.fromHtml(numberPreText + " <b>" + verifier.getFullPhoneNumber() + "</b><br>" + numberText2),
                TextView.BufferType.SPANNABLE);

        verifier.setVerifyingActivity(this);

        // Poll & handle status
        if (3 != verifier.getRegistrationState()) {
            handleState(verifier.getRegistrationState());
        }
    }

    public final void postState(final int state) {
        // Can be called off the UI thread; the state is handed to VerifyingRetryRunnable and run
        // through runOnUiThread.
        runOnUiThread(new VerifyingRetryRunnable(this, state));
    }

    // state codes reported by RegistrationControl
    final void handleState(final int state) {
        switch (state) {
            // States 0 and 14 submit VerifyingResendRunnable to the shared TaskExecutor, but not
            // while the activity is finishing.
            case 0:
            case 14:
                if (!isFinishing()) {
                    TaskExecutor.getInstance().submit(new VerifyingResendRunnable(this));
                }
                break;

            case 1:
                setLoadingVisible(true);
                break;

            // These five states share one outcome: hide the loading views and show dialog 1, which
            // onCreateDialog builds through verifier.createDialog.
            case 2:
            case 7:
            case 8:
            case 9:
            case 10:
                setLoadingVisible(false);
                if (!isFinishing()) {
                    showDialog(1);
                }
                break;

            case 3:
                // Request code 1 is the one onActivityResult checks to hand the login result back
                // to verifier.
                FacebookLoginManager.startFacebookLogin(
                        DialogTask.createActivityHolder(this), 1, false);
                break;

            case 4:
                setLoadingVisible(true);
                break;

            case 5:
                // only while the loading view is still shown
                if (loadingView.getVisibility() == View.VISIBLE) {
                    setLoadingVisible(false);
                    if (!isFinishing()) {
                        showDialog(0);
                    }
                }
                break;

            case 6:
                setLoadingVisible(false);
                break;

            case 11:
                // CLEAR_TOP reuses an existing RegisterNumberActivity in the task, and the current
                // number is passed in FULL_PHONE_NUMBER before this screen finishes.
                startActivity(new Intent(this, RegisterNumberActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra("FULL_PHONE_NUMBER", verifier.getFullPhoneNumber()));
                finish();
                break;

            case 12:
                RegistrationControl.finishIfDiscovered(this, xmsControl);
                break;

            default:
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // verifier is null when onResume bailed out for a missing session, hence the check.
        if (verifier != null) {
            verifier.setVerifyingActivity(null);
        }
        // Clears the activity on the XmsControl returned by initialize with the application
        // context, not on the injected xmsControl field.
        XmsControl.initialize(this.getApplicationContext()).setActivity(null);
    }

    @Override
    protected void onStart() {
        super.onStart();
        flurryLogger.startSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        flurryLogger.endSession(this);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 1) {
            // The result can arrive before onResume sets verifier, so onShown fetches it first;
            // with no session the result is dropped.
            onShown();
            if (verifier != null) {
                final AbstractFBConnectXMSAuthorization fb = verifier.performLogin(DialogTask.createActivityHolder(this));
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        fb.performLogin();
                        break;
                    case Activity.RESULT_CANCELED:
                        fb.onCancel();
                        break;
                    // Result code 2 carries the error text in the RESULT_ERROR_MESSAGE extra.
                    case 2:
                        fb.onFbError(data.getStringExtra("RESULT_ERROR_MESSAGE"));
                        break;
                    default:
                        Log2.logError(TAG, "Unknown resultCode " + resultCode);
                        break;
                }
            }
        }
    }

    private void onShown() {
        if (verifier == null) {
            verifier = xmsControl.getSessionCache(false);
        }
    }

    @Override
    public void onClick(final View v) {
        if (v == verifyButton) {
            verifier.cancelRegistration();
        }
    }

    /**
     * Create tasks dialogs when needed
     */
    @Override
    protected Dialog onCreateDialog(final int dialogId) {
        Dialog dialog = null;

        // Dialog 0 is an indeterminate progress dialog that ignores touches outside it; dialog 1
        // comes from verifier and gets a VerifyingDismissListener.
        switch (dialogId) {
            case 0:
                dialog = new ProgressDialog(this);

                final ProgressDialog progDialog = (ProgressDialog) dialog;
                progDialog.setTitle(R.string.registration_progress_gathering_title);
                progDialog.setMessage(getText(R.string.progress_dialog_message));
                progDialog.setIndeterminate(true);
                progDialog.setCanceledOnTouchOutside(false);
                progDialog.setIcon(android.R.drawable.ic_dialog_info);
                break;

            case 1:
                onShown();
                if (verifier != null) {
                    dialog = verifier.createDialog(this, dialogId);
                    dialog.setOnDismissListener(new VerifyingDismissListener(this));
                }
                break;

            default:
                break;
        }

        // When no dialog was built (an unknown id, or no verifier for id 1) a fallback alert is
        // made only below FROYO; otherwise null is returned.
        if (null == dialog) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                // this code is only for Android 2.1 and older
                final AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.unexpected_dialog_title)
                        .setMessage(R.string.unexpected_dialog_message);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    builder.setIconAttribute(android.R.attr.alertDialogIcon);
                }
                dialog = builder.create();
            }
        }

        return dialog;
    }

    /**
     * Keeps the progress view and its text in step, both VISIBLE or both GONE.
     */
    private void setLoadingVisible(final boolean visible) {
        final int visibility = visible ? View.VISIBLE : View.GONE;
        loadingView.setVisibility(visibility);
        findViewById(R.id.verifying_loading_text).setVisibility(visibility);
    }

    @Override
    public void onBackPressed() {
        // Back moves the whole task to the background instead of finishing, so the activity stays
        // alive.
        moveTaskToBack(true);
    }

}
