/*
 * A registration screen that collects a full name, an optional email and one of the phone numbers
 * from the wb_numbers extra, then continues registration. Extras are read in onNewIntent and
 * replaced by saved values in onRestoreInstanceState. onResume writes them into the views and a
 * rebuilt radio list, and onPause copies the typed text back so the next onResume restores it.
 * doRegister validates the input, then either verifies the chosen existing number through
 * VerifyingActivity or moves to RegisterNumberActivity. selectedNumber, null for the not-listed
 * option, is the state these steps share.
 */
package com.ralnerex.android.xms.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ralnerex.android.xms.FlurryLogger;
import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.RegistrationControl;
import com.ralnerex.android.xms.RegistrationLogger;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.android.xms.helpers.EmailShareHelper;
import com.ralnerex.sdk.ClientSession;
import com.ralnerex.sdk.events2.UserUtils;
import com.ralnerex.util.StringUtils;

import java.util.ArrayList;

public class WelcomeBackActivity extends AbstractRegisterActivity {
    private final FlurryLogger flurryLogger = FlurryLogger.getInstance();
    /**
     * Null when built through the no-arg constructor; onCreate then initializes it from the
     * application context, which exists only once the activity is attached.
     */
    XmsControl registrationSession;
    private EditText nameField;
    private AutoCompleteTextView emailField;
    private ArrayList<String> wbNumbers;
    private String wbFullName;
    private String wbEmail;
    /**
     * The number picked in the radio list; null means the not-listed option or no choice yet, and
     * it is kept across recreation through onSaveInstanceState.
     */
    String selectedNumber = null;
    Button nextButton;
    private final EmailShareHelper contactPicker = new EmailShareHelper();

    public WelcomeBackActivity(XmsControl registrationSession) {
        // Passes fixed resource ids, the subtitle string and the welcome_back layout to the base
        // register activity.
        super(2130838364, R.string.wb_set_up_registration, R.layout.welcome_back, true);
        this.registrationSession = registrationSession;
    }

    public WelcomeBackActivity() {
        this(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (registrationSession == null) {
            registrationSession = XmsControl.initialize(getApplicationContext());
        }
        findViewById(R.id.throbber).setVisibility(View.INVISIBLE);
        // The base onShown supplies the next button; it stays disabled until onResume selects an
        // option.
        nextButton = onShown();
        nextButton.setEnabled(false);
        nameField = (EditText) findViewById(R.id.wb_user_name);
        emailField = (AutoCompleteTextView) findViewById(R.id.edt_wb_uservoice_or_email);
        emailField.setOnEditorActionListener(new WelcomeBackEditorActionListener(this));
        nameField.requestFocus();
        findViewById(R.id.wb_header).setVisibility(View.VISIBLE);
        // The launching intent goes through the same path as later intents, so the extras are read
        // here and again on each new intent.
        onNewIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent makes later getIntent calls, such as the title check and the back-key check,
        // see this intent.
        setIntent(intent);
        final TextView title = (TextView) findViewById(R.id.wb_header);
        final TextView subtitle = (TextView) findViewById(R.id.wb_subheader);
        if (getIntent().getBooleanExtra("wb_from_registration", false)) {
            title.setText(R.string.reg_start_welcome_back);
            subtitle.setText(R.string.wb_set_up_registration);
        } else {
            title.setText(R.string.wb_title);
            subtitle.setText(R.string.wb_subtitle);
        }
        // These replace any earlier values, and onResume then shows them.
        wbNumbers = intent.getStringArrayListExtra("wb_numbers");
        wbFullName = intent.getStringExtra("wb_full_name");
        wbEmail = intent.getStringExtra("wb_email");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The fields' current text is saved rather than the original extras, so edits survive
        // recreation.
        outState.putString("wb_full_name", nameField.getText().toString());
        outState.putString("wb_email", emailField.getText().toString());
        outState.putStringArrayList("wb_numbers", wbNumbers);
        outState.putString("wb_currentSelectedNumber", selectedNumber);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onCreate and before onResume, so restored values replace those just read from
        // the intent.
        super.onRestoreInstanceState(savedInstanceState);
        wbFullName = savedInstanceState.getString("wb_full_name");
        wbEmail = savedInstanceState.getString("wb_email");
        wbNumbers = savedInstanceState.getStringArrayList("wb_numbers");
        selectedNumber = savedInstanceState.getString("wb_currentSelectedNumber");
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
    protected void onResume() {
        super.onResume();
        nameField.setText(wbFullName);
        /* Fall back to the saved verification token, then to the account email. */
        if (StringUtils.isBlank(wbEmail)) {
            final RegistrationControl rc = registrationSession.getSessionCache(false);
            wbEmail = rc.getVerificationToken();
        }
        // Called on each resume; the returned account email is used only when both earlier sources
        // are blank.
        final String accountEmail = contactPicker.setupAccountAdapter(this, emailField);
        if (StringUtils.isBlank(wbEmail)) {
            wbEmail = accountEmail;
        }
        emailField.setText(wbEmail);

        // Disabled again before the list is rebuilt; only a selection below enables it.
        nextButton.setEnabled(false);

        final View.OnClickListener radioListener = new WelcomeBackProviderClickListener(this);

        final String currentValue;
        // A number picked earlier wins; otherwise the session's stored telephoneNumber is the one
        // to preselect.
        if (selectedNumber == null) {
            final ClientSession clientSession = registrationSession.getClient().getSession();
            currentValue = clientSession.getString("telephoneNumber");
        } else {
            currentValue = selectedNumber;
        }

        final RadioGroup radioGroup = (RadioGroup) findViewById(R.id.wb_service_providers);
        // The list is rebuilt on every resume, with the not-listed option first and tagged null.
        radioGroup.removeAllViews();
        final RadioButton notListed = addNumberOption(radioGroup, getString(R.string.not_listed_option), null, radioListener);
        // An empty list checks not-listed and enables next at once. Otherwise a number is checked
        // when it equals currentValue or is the only one: with numbers 111 and 222 and a stored
        // 222, the 222 button is checked and selectedNumber becomes 222, but with no match among
        // two numbers nothing is checked and next stays disabled.
        if (wbNumbers.size() == 0) {
            notListed.setChecked(true);
            selectedNumber = null;
            nextButton.setEnabled(true);
        } else {
            for (String option : wbNumbers) {
                final RadioButton radioButton = addNumberOption(radioGroup, option, option, radioListener);

                if (option.equals(currentValue) || wbNumbers.size() == 1) {
                    radioButton.setChecked(true);
                    selectedNumber = option;
                    nextButton.setEnabled(true);
                }
            }
        }

        radioGroup.invalidate();
    }

    @Override
    protected void onPause() {
        super.onPause();
        wbFullName = nameField.getText().toString();
        wbEmail = emailField.getText().toString();
    }

    private RadioButton addNumberOption(RadioGroup radioGroup, String radioOptionDisplayLabel, Object tag, View.OnClickListener radioListener) {
        final RadioButton radioButton = new RadioButton(this);
        radioButton.setOnClickListener(radioListener);
        radioButton.setText(radioOptionDisplayLabel);
        // The tag holds the number, or null for the not-listed option.
        radioButton.setTag(tag);
        // The left padding is 40 dp converted to pixels by screen density, for example 80 px at
        // density 2.0.
        final float density = getResources().getDisplayMetrics().density;
        radioButton.setPadding((int) (40.0f * density), 0, 0, 0);
        radioButton.setTextColor(getResources().getColor(android.R.color.black));
        radioButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        // Each option is preceded by a full-width divider image, so the group holds two views per
        // option.
        final ImageView notListedIcon = new ImageView(this);
        notListedIcon.setImageResource(R.drawable.activity_horizontal_line_drawable);
        radioGroup.addView(notListedIcon, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        radioGroup.addView(radioButton, new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT));
        return radioButton;
    }

    @Override
    protected final void doRegister() {
        final String userName = nameField.getText().toString().trim();
        final String userEmail = emailField.getText().toString().trim();
        // The name is checked first; the email then passes when blank or valid, and otherwise the
        // email error is shown.
        if (!UserUtils.isFullName(userName)) {
            nameField.setError(getString(R.string.enter_valid_full_name));
            nameField.requestFocus();
        } else if (StringUtils.isBlank(userEmail) || EmailShareHelper.isValidEmail(userEmail)) {
            final boolean verifyingExisting = selectedNumber != null;
            // A chosen number is stored as telephoneNumber and committed before the registration
            // cache is used.
            if (verifyingExisting) {
                final String currentNumber = selectedNumber;
                registrationSession.getClient().getSession().setString("telephoneNumber", currentNumber);
                registrationSession.getClient().getSession().commitEdits();
            }

            // Name and email are set on the registration in both branches, before the next screen
            // is chosen.
            final RegistrationControl registration = registrationSession.getSessionCache(true);
            registration.setFullName(userName);
            registration.getVerifier().updateEmailState(userEmail, false);
            if (verifyingExisting) {
                RegistrationLogger.logVerificationStarted(RegistrationLogger.VerificationType.FACEBOOK_WITH_EXISTING_NUMBER,
                        registrationSession.getPreferences(),
                        flurryLogger);
                // The chosen number goes to resumeVerification before VerifyingActivity opens.
                registration.resumeVerification("", selectedNumber, true);
                final Intent verifyIntent = new Intent(WelcomeBackActivity.this, VerifyingActivity.class);
                startActivity(verifyIntent);
            } else {
                final Intent regAdapted = new Intent(this, RegisterNumberActivity.class);
                startActivity(regAdapted);
            }
        } else {
            emailField.setError(getString(R.string.enter_valid_email_or_phone, getString(R.string.sign_in_LABEL)));
            emailField.requestFocus();
        }

    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back on a screen opened from registration calls beginRegistration(true) on the
                // session cache first; in every case the activity finishes and the key is
                // consumed.
                if (getIntent().getBooleanExtra("wb_from_registration", false)) {
                    registrationSession.getSessionCache(true).beginRegistration(true);
                }
                finish();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }
}
