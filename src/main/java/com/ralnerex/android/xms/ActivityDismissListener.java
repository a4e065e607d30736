package com.ralnerex.android.xms;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Dialog button handler that dismisses the managed dialog with this id on its activity, then
 * cancels registration.
 */
final class ActivityDismissListener implements DialogInterface.OnClickListener {
    final RegistrationControl owner;
    final Activity activity;
    final int dialogId;

    ActivityDismissListener(RegistrationControl owner, Activity activity, int dialogId) {
        this.owner = owner;
        this.activity = activity;
        this.dialogId = dialogId;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.activity.dismissDialog(this.dialogId);
        this.owner.cancelRegistration();
    }
}
