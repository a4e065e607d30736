package com.ralnerex.android.xms.ui;

import android.os.Bundle;
import android.view.View;

import com.ralnerex.android.xms.R;

/**
 * This activity is used to pick a Google account.
 * Simple extension of AccountsSelectorActivity, which implements
 * the account selection screen.
 */
public class GoogleAccountAuthenticatorActivity extends AccountsSelectorActivity implements View.OnClickListener {

    public GoogleAccountAuthenticatorActivity() {
        // "com.google" is the Android account type for Google accounts, which the parent selector
        // lists.
        super("com.google");
    }

    /**
     * Called when the activity is first created.
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleTextRes(R.string.menu_google_login);
    }

}
