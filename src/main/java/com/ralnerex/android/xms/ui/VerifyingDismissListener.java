/*
 * Removes dialog 1 from the verifying activity's managed dialogs on dismissal, so a later show
 * builds it again.
 */
package com.ralnerex.android.xms.ui;

import android.content.DialogInterface;

/**
 * Removes dialog 1 once it has been dismissed.
 */
final class VerifyingDismissListener implements DialogInterface.OnDismissListener {
    final VerifyingActivity activity;

    VerifyingDismissListener(VerifyingActivity verifyingactivity)
    {
        activity = verifyingactivity;
    }

    @Override
    public final void onDismiss(DialogInterface dialoginterface)
    {
        activity.removeDialog(1);
    }
}
