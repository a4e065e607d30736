package com.ralnerex.android.xms;

import android.content.DialogInterface;

/**
 * Cancelling the dialog, for example with the back key, also cancels registration.
 */
final class DialogCancelListener implements DialogInterface.OnCancelListener{
    final RegistrationControl owner;

    DialogCancelListener(RegistrationControl owner) {
        this.owner = owner;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        this.owner.cancelRegistration();
    }
}
