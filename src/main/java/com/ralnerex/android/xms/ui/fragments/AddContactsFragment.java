/*
 * Screen for adding a contact by entering a PIN or number. Typing enables the send button; sendPin
 * disables input, starts a one-minute AddContactsCountdownTimer and submits an
 * AddContactsLookupTask to TaskExecutor. Contact events come from the network controller, which
 * the fragment listens to only between onResume and onPause, and are handed to a
 * ContactLookupEventRunnable on the UI thread. The entered text survives recreation through the
 * saved-state bundle, and an account picked in another activity is passed to the import view.
 */
package com.ralnerex.android.xms.ui.fragments;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockFragment;
import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.android.xms.ui.base.ActionBarActivity;
import com.ralnerex.android.xms.ui.view.ImportContactView;
import com.ralnerex.sdk.control.ContactEventListener;
import com.ralnerex.sdk.events.ContactEvent;
import com.ralnerex.sdk.events.Event;
import com.ralnerex.util.StringUtils;
import com.ralnerex.util.TaskExecutor;

public class AddContactsFragment extends SherlockFragment
    implements TextWatcher, View.OnClickListener, ContactEventListener
{
    EditText pinField;
    Button sendButton;
    /**
     * Status text set while a lookup is pending; cleared on each resume.
     */
    String statusMessage;
    private ImportContactView importView;
    /**
     * Timer for the current send; cancelled before a new send starts.
     */
    private CountDownTimer resendTimer;

    /**
     * Package-level hook that turns the PIN field and send button back on for the given fragment.
     */
    static void setInputEnabled(AddContactsFragment fragment, boolean enabled)
    {
        fragment.setInputEnabled(true);
    }

    /**
     * Lets other classes in the package use the private number check.
     */
    static boolean isPhoneNumber(AddContactsFragment fragment, String value)
    {
        return isPhoneNumber(value);
    }

    // --------------------------------------------------------------------------------------------
    //  ContactEventListener
    // --------------------------------------------------------------------------------------------

    @Override
    public final void onEvent(ContactEvent contactEvent)
    {
        // Events may arrive off the UI thread, so handling is posted to it; once the fragment is
        // detached getActivity is null and the event is dropped.
        FragmentActivity activity = getActivity();

        if (activity != null) {
            activity.runOnUiThread(new ContactLookupEventRunnable(this, contactEvent, activity));
        }
    }

    // --------------------------------------------------------------------------------------------
    //  Fragment
    // --------------------------------------------------------------------------------------------

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Views are cached in fields here, so every later method assumes onCreateView has already
        // run.
        View view = inflater.inflate(R.layout.add_contact_fragment, container, false /* attachToRoot */);
        pinField = (EditText) view.findViewById(R.id.add_contacts_pin_field);
        sendButton = (Button) view.findViewById(R.id.add_contacts_send_button);
        importView = (ImportContactView) view.findViewById(R.id.add_contacts_view);
        pinField.addTextChangedListener(this);
        pinField.setOnEditorActionListener(new AddContactsEditorActionListener(this));
        sendButton.setOnClickListener(this);

        if (savedInstanceState != null) {
            // A missing key yields null, which the EditText shows as empty.
            pinField.setText(savedInstanceState.getString(SAVED_INSTANCE_PIN));
        }

        return view;
    }

    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The host activity must be an ActionBarActivity, or this cast throws.
        importView.setSpinnerState(((ActionBarActivity) getActivity()).getSpinnerState());
    }

    public void onResume()
    {
        super.onResume();
        statusMessage = null;
        importView.refresh();
        // Paired with removal in onPause, so events are delivered only while the fragment is
        // resumed and its views exist.
        XmsControl.getInstance().getClient().getNetworkController().addListener(this);
    }

    public void onPause()
    {
        XmsControl.getInstance().getClient().getNetworkController().removeListener(this);
        super.onPause();
    }

    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        final String pin = pinField.getText().toString();

        // Empty input is not saved, so a later restore finds no key.
        if (pin.length() > 0) {
            outState.putString(SAVED_INSTANCE_PIN, pin);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only a successful result for request code 100 is used; the selected Account is read from
        // the extras and given to the import view.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            Account account = data.getExtras().getParcelable("android.accounts.Account.AccountsSelectorActivity.ACCOUNT_SELECTED");
            importView.setAccount(account);
        }
    }

    // --------------------------------------------------------------------------------------------
    //  AddContactsFragment
    // --------------------------------------------------------------------------------------------

    final void sendPin()
    {
        // Cancelling first keeps at most one timer running when send is pressed again.
        if (resendTimer != null) {
            resendTimer.cancel();
        }

        pinField.setError(null);
        final String input = pinField.getText().toString().trim();

        // Input is trimmed, so whitespace-only text, which afterTextChanged still lets enable the
        // button, sends nothing.
        if (input.length() > 0)
        {
            // Input stays disabled until setInputEnabled(fragment, enabled) turns it back on.
            setInputEnabled(false);
            statusMessage = getString(R.string.add_contacts_loading_text);
            // The timer runs 60000 ms with a tick interval of the same length.
            resendTimer = new AddContactsCountdownTimer(this, 60000L /* millisInFuture */, 60000L /* countDownInterval */).start();
            TaskExecutor.getInstance().submit(new AddContactsLookupTask(this, input));
        }
    }

    private void setInputEnabled(boolean enabled)
    {
        pinField.setEnabled(enabled);
        sendButton.setEnabled(enabled);
        sendButton.setFocusable(enabled);
    }

    // --------------------------------------------------------------------------------------------
    //  TextWatcher
    // --------------------------------------------------------------------------------------------

    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }

    public void afterTextChanged(Editable s)
    {
        // Uses the raw length, so even a single space enables sending.
        final boolean enabled = s.length() > 0;
        sendButton.setEnabled(enabled);
        sendButton.setFocusable(enabled);
    }

    // --------------------------------------------------------------------------------------------
    //  OnClickListener
    // --------------------------------------------------------------------------------------------

    public void onClick(View view)
    {
        // Only the send button triggers a send.
        if (view.getId() == R.id.add_contacts_send_button) {
            sendPin();
        }
    }

    // --------------------------------------------------------------------------------------------
    //  Private
    // --------------------------------------------------------------------------------------------

    private static boolean isPhoneNumber(String value)
    {
        // Null input is never a number.
        if (value != null) {
            value = StringUtils.replaceAll(value, " ", "");
            value = StringUtils.replaceAll(value, "-", "");
            value = StringUtils.replaceAll(value, "+", "");

            // Long.parseLong accepts only an optional sign and digits within the long range, so an
            // empty remainder, any letter or more than 19 digits throw here and give false.
            try {
                Long.parseLong(value);
                return true;
            } catch (Exception exception) {
                // not a number
            }
        }

        return false;
    }

    // --------------------------------------------------------------------------------------------
    //  Members
    // --------------------------------------------------------------------------------------------

    private static final String SAVED_INSTANCE_PIN = "SAVED_INSTANCE_PIN";
    private static final String TAG = AddContactsFragment.class.getSimpleName();
}
