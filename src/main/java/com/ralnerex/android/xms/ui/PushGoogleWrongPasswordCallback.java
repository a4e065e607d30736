/*
 * Registers for push again when the wrong-password account request finishes. It checks isDone
 * instead of isCancelled, and a cancelled future also counts as done, so a cancelled request still
 * triggers registration.
 */
package com.ralnerex.android.xms.ui;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.os.Bundle;

import com.ralnerex.android.xms.XmsControl;

final class PushGoogleWrongPasswordCallback implements AccountManagerCallback<Bundle> {
    private final PushGoogleWrongPasswordActivity activity;
    
    PushGoogleWrongPasswordCallback(PushGoogleWrongPasswordActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run(AccountManagerFuture<Bundle> future) {
        if (future.isDone()) {
            XmsControl.initialize(activity.getApplicationContext()).getPushControl().registerPush();
        }
    }
}
