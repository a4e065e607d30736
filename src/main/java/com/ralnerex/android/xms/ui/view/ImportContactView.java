package com.ralnerex.android.xms.ui.view;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.android.xms.helpers.ActivityHelper;
import com.ralnerex.android.xms.helpers.ActivityHolder;
import com.ralnerex.android.xms.helpers.GoogleHelper;
import com.ralnerex.android.xms.ui.GoogleAccountAuthenticatorActivity;
import com.ralnerex.android.xms.ui.NearbyActivity;

/**
 * The "find contacts" part of the add-contacts screen: the linked Facebook account, the import of
 * a Google account's contacts, nearby contacts and invitations.
 */
public class ImportContactView extends LinearLayout implements View.OnClickListener {
    TextView statusView;
    TextView contactsView;
    private TextView facebookNameView;
    private View googleButton;
    private View googleSpinner;
    GoogleHelper accountHelper;
    ActivityHolder activityHolder;

    public ImportContactView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.add_contact_connect_view, this);
        statusView = (TextView) findViewById(R.id.add_contacts_find_friends_facebook_button);
        facebookNameView = (TextView) findViewById(R.id.add_contacts_find_friends_facebook_name);
        googleButton = findViewById(R.id.add_contacts_find_contacts_google_button);
        contactsView = (TextView) findViewById(R.id.add_contacts_find_contacts_google_name);
        googleSpinner = findViewById(R.id.google_button_spinner);
        googleButton.setOnClickListener(this);
        findViewById(R.id.add_contacts_nearby_button).setOnClickListener(this);
        findViewById(R.id.add_contacts_invite_friends_button).setOnClickListener(this);
    }

    public final void setSpinnerState(final ActivityHolder holder) {
        activityHolder = holder;
    }

    final XmsControl getControl() {
        return XmsControl.isInitialized() ? XmsControl.getInstance() : null;
    }

    /**
     * Shows the linked accounts again, e.g. when the screen returns.
     */
    public final void refresh() {
        final XmsControl control = getControl();
        if (control != null) {
            accountHelper = control.getUtilityHelper();
            new ContactNameTask(this, facebookNameView).execute();
            if (accountHelper.getConnectedAccount() != null) {
                showContacts();
            } else {
                contactsView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the connected Google account.
     */
    final void showContacts() {
        final Account account = accountHelper.getConnectedAccount();
        if (account != null) {
            contactsView.setText(account.name);
            contactsView.setVisibility(View.VISIBLE);
        }
    }

    final void setLoading(final boolean loading) {
        googleSpinner.setVisibility(loading ? View.VISIBLE : View.GONE);
        googleButton.setEnabled(!loading);
    }

    /**
     * The account picked in the account selector.
     */
    public final void setAccount(final Account account) {
        importContacts(account);
    }

    final void importContacts(final Account account) {
        setLoading(true);
        final Activity activity = activityHolder.getActivity();
        accountHelper.connectAccount(activity, account, new ImportContactAuthTask(this, activity, account), false);
    }

    @Override
    public void onClick(final View view) {
        final Activity activity = activityHolder.getActivity();
        final int id = view.getId();
        if (id == R.id.add_contacts_find_contacts_google_button) {
            final Account[] accounts = accountHelper.getGoogleAccounts();
            if (accounts.length == 0) {
                accountHelper.addGoogleAccount(activity, new ImportAccountCallback(this));
            } else if (accounts.length == 1) {
                importContacts(accounts[0]);
            } else {
                // The activity hands the result (request 100) to AddContactsFragment.
                activity.startActivityForResult(new Intent(activity, GoogleAccountAuthenticatorActivity.class), 100);
            }
        } else if (id == R.id.add_contacts_nearby_button) {
            activity.startActivity(new Intent(activity, NearbyActivity.class));
        } else if (id == R.id.add_contacts_invite_friends_button) {
            ActivityHelper.openInvite(activity);
        }
    }
}
