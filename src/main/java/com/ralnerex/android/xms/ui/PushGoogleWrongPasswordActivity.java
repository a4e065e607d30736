/*
 * Lets the user pick a Google account again after a wrong-password failure and hands the choice to
 * the utility helper to update its credentials.
 */
package com.ralnerex.android.xms.ui;

import android.accounts.Account;
import android.os.Bundle;
import android.view.View;

import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.XmsControl;

/**
 * Activity asking the user to select a Google account again
 *
 */
public class PushGoogleWrongPasswordActivity extends AccountsSelectorActivity implements View.OnClickListener {

    public PushGoogleWrongPasswordActivity() {
        // Limits the inherited account selector to accounts of type com.google.
        super("com.google");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Picks one of two title messages, depending on whether the list offers more than one
        // account.
        setTitleTextRes(getListAdapter().getCount() > 1 ? R.string.push_gmail_wrong_password_message1 : R.string.push_gmail_wrong_password_message2);
    }

    @Override
    protected final void onAccountSelected(Account account) {
        XmsControl.getInstance().getUtilityHelper().updateGoogleCredentials(this, account, new PushGoogleWrongPasswordCallback(this));
    }
}
