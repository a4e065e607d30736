package com.ralnerex.android.xms.ui.view;

import android.os.Bundle;
import android.view.View;

import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.helpers.ActivityHelper;
import com.ralnerex.android.xms.ui.base.ActionBarActivity;

/**
 * Asks the user to invite friends; accepting opens the invitation screen.
 */
public class InvitePromoActivity extends ActionBarActivity implements View.OnClickListener {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.invite_promo);
        findViewById(R.id.invite_promo_button).setOnClickListener(this);
        findViewById(R.id.invite_promo_skip_button).setOnClickListener(this);
    }

    @Override
    public void onClick(final View view) {
        if (view.getId() == R.id.invite_promo_button) {
            ActivityHelper.openInvite(this);
        }
        finish();
    }
}
