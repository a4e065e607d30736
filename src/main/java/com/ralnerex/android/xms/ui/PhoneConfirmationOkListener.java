/*
 * Handles the OK click of the phone-confirmation dialog by submitting a PhoneConfirmationRunnable,
 * which calls checkForCallerIDPrivacywithMNS and then verifyWithMNS on the activity.
 */
package com.ralnerex.android.xms.ui;

import android.content.DialogInterface;

import com.ralnerex.util.TaskExecutor;

final class PhoneConfirmationOkListener implements DialogInterface.OnClickListener {
    /**
     * Package-private so that PhoneConfirmationRunnable can read the fragment's activity when it
     * is constructed.
     */
    final RegisterNumberActivity.PhoneConfirmationDialogFragment fragment;

    PhoneConfirmationOkListener(RegisterNumberActivity.PhoneConfirmationDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int id) {
        // The checks run through TaskExecutor rather than on the click thread.
        TaskExecutor.getInstance().submit(new PhoneConfirmationRunnable(this));
    }
}
