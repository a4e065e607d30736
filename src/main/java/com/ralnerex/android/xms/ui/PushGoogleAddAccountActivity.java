/*
 * Asks the user whether to add a Google account. The add button starts the account-adding flow
 * through the utility helper with a callback, while skip just closes the screen.
 */
package com.ralnerex.android.xms.ui;

import android.os.Bundle;
import android.view.View;

import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.android.xms.ui.base.ActionBarActivity;

/**
 * Activity for asking the user to add account
 *
 */
public class PushGoogleAddAccountActivity extends ActionBarActivity implements View.OnClickListener{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.push_google_add_account);

        findViewById(R.id.add_account_btn).setOnClickListener(this);
        findViewById(R.id.skip_account_btn).setOnClickListener(this);
    }

    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.add_account_btn) {
            // finish follows right after starting the flow, so this screen does not wait for the
            // result; the outcome goes to PushGoogleAddAccountCallback.
            XmsControl.getInstance().getUtilityHelper().addGoogleAccount(this, new PushGoogleAddAccountCallback(this));
            finish();

        } else if (id == R.id.skip_account_btn) {
            finish();
        }
    }
}
