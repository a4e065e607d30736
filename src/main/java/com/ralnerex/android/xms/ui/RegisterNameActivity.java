package com.ralnerex.android.xms.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.RegistrationControl;

/**
 * Registration step 1: the user's full name. Continues to welcome back (after a Facebook login)
 * or to the phone number.
 */
public class RegisterNameActivity extends AbstractRegisterActivity {
    static final String EXTRA_FULL_NAME = "EXTRA_FULL_NAME";

    private EditText nameField;

    public RegisterNameActivity() {
        super(R.drawable.icon, R.string.reg_displayname_title, R.layout.reg_displayname, true);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        nameField = (EditText) findViewById(R.id.registration_full_name);
        nameField.setOnEditorActionListener(new RegisterNameEditorListener(this));
        if (savedInstanceState == null) {
            String fullName = getIntent().getStringExtra(EXTRA_FULL_NAME);
            if (fullName == null && getIntent().hasExtra("wnf_first_name")) {
                final String lastName = getIntent().getStringExtra("wnf_last_name");
                fullName = getIntent().getStringExtra("wnf_first_name")
                        + (lastName == null ? "" : " " + lastName);
            }
            if (fullName == null) {
                fullName = getXmsApp().getPreferences().getString("fullname", null);
            }
            nameField.setText(fullName);
        }
    }

    @Override
    protected void onBeforeSubmit() {
        showMessageDialog(getString(R.string.registration_help_name_title), getString(R.string.registration_help_name_msg));
    }

    @Override
    protected void doRegister() {
        final String fullName = nameField.getText().toString().trim();
        if (fullName.length() == 0) {
            nameField.setError(getString(R.string.err_required_full_name_field));
            nameField.requestFocus();
            return;
        }
        final RegistrationControl registration = getXmsApp().getSessionCache(true);
        registration.setFullName(fullName);
        // A Facebook account may be known to the server with its numbers: welcome back shows them.
        if (getXmsApp().getStorage().isLoggedIn()) {
            registration.runWelcomeBackCheck(getSpinnerState());
        } else {
            startActivity(new Intent(this, RegisterNumberActivity.class));
        }
    }
}
