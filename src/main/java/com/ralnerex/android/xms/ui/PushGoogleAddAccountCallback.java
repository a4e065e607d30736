/*
 * Asks the push control to register once the add-account request completes, skipping registration
 * when the request was cancelled; XmsControl is initialized from the application context.
 */
package com.ralnerex.android.xms.ui;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.os.Bundle;

import com.ralnerex.android.xms.XmsControl;

final class PushGoogleAddAccountCallback implements AccountManagerCallback<Bundle> {
    private final PushGoogleAddAccountActivity activity;

    PushGoogleAddAccountCallback(PushGoogleAddAccountActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run(AccountManagerFuture<Bundle> future) {
        if (!future.isCancelled()) {
            XmsControl.initialize(activity.getApplicationContext()).getPushControl().registerPush();
        }
    }
}
