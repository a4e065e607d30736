package com.ralnerex.android.xms.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.adapters.ContactNameAdapter;
import com.ralnerex.android.xms.helpers.ContactItem;
import com.ralnerex.android.xms.helpers.CountryCodeLoader;

import java.util.List;

/**
 * Registration step 2: country and phone number. After the user confirms the number, verification
 * starts and the verifying screen follows.
 */
public class RegisterNumberActivity extends AbstractRegisterActivity implements AdapterView.OnItemSelectedListener {
    private Spinner countrySpinner;
    private TextView prefixView;
    private TextView labelView;
    private EditText numberField;
    private List<ContactItem> countries;
    String prefix = "";
    String number;

    public RegisterNumberActivity() {
        super(R.drawable.icon, R.string.register_phone_title, R.layout.reg_number, true);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        countrySpinner = (Spinner) findViewById(R.id.registration_country_name);
        prefixView = (TextView) findViewById(R.id.registration_country_prefix);
        labelView = (TextView) findViewById(R.id.registration_label_phone);
        numberField = (EditText) findViewById(R.id.registration_phone_number);
        numberField.setOnEditorActionListener(new RegisterNumberEditorListener(this));

        final CountryCodeLoader loader = new CountryCodeLoader();
        loader.loadCountries(this);
        countries = loader.getCountries();
        countrySpinner.setAdapter(new ContactNameAdapter(this, R.layout.contactnamerow, countries));
        countrySpinner.setOnItemSelectedListener(this);

        // Preselects the country of the SIM card.
        final String simCountry = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso();
        int selected = 0;
        for (int i = 0; i < countries.size(); i++) {
            if (countries.get(i).getKey().equalsIgnoreCase(simCountry)) {
                selected = i;
            }
        }
        final String fullNumber = getIntent().getStringExtra("FULL_PHONE_NUMBER");
        if (savedInstanceState == null && fullNumber != null) {
            // A number handed back by the verifying screen: its country is the one whose prefix
            // it starts with.
            for (int i = 0; i < countries.size(); i++) {
                final String countryPrefix = stripPlus(countries.get(i).getNetwork());
                if (fullNumber.startsWith(countryPrefix)) {
                    selected = i;
                    numberField.setText(fullNumber.substring(countryPrefix.length()));
                    break;
                }
            }
        }
        countrySpinner.setSelection(selected);
    }

    private static String stripPlus(final String prefix) {
        return prefix.startsWith("+") ? prefix.substring(1) : prefix;
    }

    @Override
    public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
        final ContactItem country = countries.get(position);
        prefix = stripPlus(country.getNetwork());
        prefixView.setText("+" + prefix);
        numberField.setHint(country.getPlaceholder());
        labelView.setText(country.isShowAreaCodeLabel() ? R.string.registration_phone_number_label_alternate
                : R.string.registration_phone_number_label);
    }

    @Override
    public void onNothingSelected(final AdapterView<?> parent) {
    }

    @Override
    protected void onBeforeSubmit() {
        showMessageDialog(getString(R.string.registration_help_number_title), getString(R.string.registration_help_number_msg));
    }

    @Override
    protected void doRegister() {
        number = numberField.getText().toString().replaceAll("[^0-9]", "");
        if (number.length() == 0) {
            numberField.setError(getString(R.string.err_please_enter_number));
            numberField.requestFocus();
            return;
        }
        final PhoneConfirmationDialogFragment dialog = new PhoneConfirmationDialogFragment();
        final Bundle args = new Bundle();
        args.putString("PHONE_NUMBER", "+" + prefix + " " + number);
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), "PHONE_CONFIRMATION");
    }

    /**
     * Hands the number to the registration, which first tries to verify it directly through the
     * mobile network and otherwise by SMS.
     */
    final void checkForCallerIDPrivacywithMNS() {
        // Kept for RegistrationControl.getStoredPhoneNumber, which names the app's account.
        getXmsApp().getPreferences().edit().putString("PHONE_NUMBER_PREFIX", prefix).putString("PHONE_NUMBER", number).commit();
        getXmsApp().getSessionCache(true).startVerification(prefix, number);
    }

    /**
     * Shows the verifying screen, which follows the registration states.
     */
    final void verifyWithMNS() {
        startActivity(new Intent(this, VerifyingActivity.class));
    }

    /**
     * Asks the user to confirm the number before verification starts.
     */
    public static class PhoneConfirmationDialogFragment extends SherlockDialogFragment {
        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity()).setTitle(R.string.registration_number_confirmation_title)
                    .setMessage(getString(R.string.registration_number_confirmation_message, getArguments().getString("PHONE_NUMBER")))
                    .setPositiveButton(android.R.string.ok, new PhoneConfirmationOkListener(this))
                    .setNegativeButton(android.R.string.cancel, new PhoneConfirmationDismissListener(this))
                    .create();
        }
    }
}
