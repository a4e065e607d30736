package com.ralnerex.android.xms.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;

import com.ralnerex.android.xms.EmailVerificationManager;
import com.ralnerex.android.xms.FlurryLogger;
import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.android.xms.helpers.DialogTask;
import com.ralnerex.android.xms.helpers.EmailShareHelper;
import com.ralnerex.android.xms.ui.base.ActionBarActivity;

/**
 * Activity for adding an Email address and showing its verification state.
 * <p/>
 * The user can enter an email address; once it is valid the action
 * button becomes active and the address can be sent for verification.
 */
public class EmailEditActivity extends ActionBarActivity {

    protected static final String TAG = EmailEditActivity.class.getSimpleName();

    AutoCompleteTextView emailInput;

    private TextView statusText;
    private Button actionButton;
    XmsControl session;
    private FlurryLogger flurryLogger;
    EmailVerificationManager emailManager;


    /*
     * Validates the entered address and, if valid, stores it and starts sending it for verification.
     */
    final void submitEmail() {
        // The input is trimmed so leading or trailing spaces don't fail validation or the
        // same-address check.
        final String emailString = emailInput.getText().toString().trim();
        // On invalid input the focus returns to the field and nothing is sent.
        if (!EmailShareHelper.isValidEmail(emailString)) {
            emailInput.requestFocus();
        } else {
            emailInput.clearFocus();
            // This is compared before setEmailAddress overwrites the stored address, and the
            // result is handed to the send task.
            final boolean sameAddress = emailManager.getEmailAddress().equals(emailString);
            emailManager.updateEmailState(emailString, false);
            EmailVerificationListener listener = new EmailVerificationListener(this);
            // The listener is set before the task runs, so the send result reaches this activity.
            emailManager.addListener(listener);
            DialogTask<Void, Void, Void> task = new EmailSendCodeTask(this, DialogTask.createActivityHolder(this), sameAddress);
            // Sending can be cancelled; verification below cannot.
            task.setCancellable(true);
            task.execute();
        }
    }

    /**
     * The no-argument constructor is used when the system creates the activity; the other
     * constructor takes the collaborators directly.
     */
    public EmailEditActivity() {
        this(XmsControl.getInstance(), FlurryLogger.getInstance(), EmailVerificationManager.getInstance(XmsControl.getInstance(), FlurryLogger.getInstance()));
    }

    public EmailEditActivity(XmsControl session, FlurryLogger flurryLogger, EmailVerificationManager emailManager) {
        this.session = session;
        this.flurryLogger = flurryLogger;
        this.emailManager = emailManager;
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.email_edit);

        emailInput = (AutoCompleteTextView) findViewById(R.id.email_input);
        statusText = (TextView) findViewById(R.id.email_verify_status);     // Yes/No/Not Verified
        actionButton = (Button) findViewById(R.id.email_send);

        actionButton.setOnClickListener(new EmailEditClickListener(this));

        final String emailAddress = emailManager.getEmailAddress();
        emailInput.setText(emailAddress);

        emailInput.setOnEditorActionListener(new EmailEditorActionListener(this));

        //listen to when the text changes on email entry
        emailInput.addTextChangedListener(new EmailTextWatcher(this));

        // Provide an autocomplete adapter
        new EmailShareHelper().setupAccountAdapter(this, emailInput);

        // The stored state is shown before any verification from the intent starts.
        refreshState();


        /*
         * Check if we have been called due to a return from the confirmation mail.
         */
        if (getIntent() != null && getIntent().hasExtra("intent.extra.email") && getIntent().hasExtra("intent.extra.verification_code")) {
            final String verificationCode = getIntent().getStringExtra("intent.extra.verification_code");

            final String verificationEmail = getIntent().getStringExtra("intent.extra.email");
            emailInput.setText(verificationEmail);
            emailInput.clearFocus();
            /*
             * Start Dialog to do the verification.
             */
            EmailVerificationResultListener listener = new EmailVerificationResultListener(this);
            emailManager.addListener(listener);
            DialogTask<Void, Void, Void> task = new EmailVerifyTask(this, DialogTask.createActivityHolder(this), verificationEmail, verificationCode);
            task.setCancellable(false);
            task.execute();

            //otherwise it keeps verifying every time the activity is started
            getIntent().removeExtra("intent.extra.email");
            getIntent().removeExtra("intent.extra.verification_code");
        }
    }


    /**
     * The action button is enabled only for a valid trimmed address; refreshState calls this after
     * every state change.
     */
    final void onShown() {

        final String emailString = emailInput.getText().toString().trim();
        final boolean isValidEmail = EmailShareHelper.isValidEmail(emailString);

        actionButton.setEnabled(isValidEmail);
    }

    /*
     * This method updates the user interface - this depends on the current state, which may
     * have changed.
     */
    final void refreshState() {
        // No address means not registered; otherwise the verified flag picks between the other two
        // states.
        if (emailManager.hasEmailAddress()) {
            if (emailManager.isVerified()) {
                applyState(EmailEditActivity.States.EMAIL_VERIFIED);
            } else {
                applyState(EmailEditActivity.States.EMAIL_NOT_VERIFIED);
            }
        } else {
            applyState(EmailEditActivity.States.EMAIL_NOT_REGISTERED);
        }

        onShown();
    }

    /*
     * This method applies the result of verification to the view.
     *
     */
    void applyState(EmailEditActivity.States state) {
        switch (state) {
            case EMAIL_NOT_REGISTERED:  //no email is registered
                statusText.setText("");
                statusText.setVisibility(View.GONE);
                actionButton.setText(getString(R.string.email_add));
                actionButton.setVisibility(View.VISIBLE);
                break;
            case EMAIL_NOT_VERIFIED:    //waiting for verification
                statusText.setText(getString(R.string.email_status_notverified));
                statusText.setTextColor(getResources().getColor(R.color.expired));
                statusText.setVisibility(View.VISIBLE);
                actionButton.setText(getString(R.string.email_resend));
                actionButton.setVisibility(View.VISIBLE);
                break;
            case EMAIL_VERIFIED:
                statusText.setText(getString(R.string.email_status_verified));
                statusText.setTextColor(getResources().getColor(R.color.confirmed));
                statusText.setVisibility(View.VISIBLE);
                // Once verified, the action button is hidden since there is nothing left to send.
                actionButton.setText("");
                actionButton.setVisibility(View.GONE);
                break;
        }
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
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * applyState handles each constant: no address, waiting for verification, verified.
     */
    enum States {EMAIL_NOT_REGISTERED, EMAIL_NOT_VERIFIED, EMAIL_VERIFIED}
}
