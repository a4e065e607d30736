package com.ralnerex.android.xms;

import android.content.DialogInterface;

/**
 * Closes the clicked dialog itself, so no dialog id is needed, then cancels registration.
 */
final class DialogDismissListener implements DialogInterface.OnClickListener {
    final RegistrationControl owner;

    DialogDismissListener(RegistrationControl owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        this.owner.cancelRegistration();
    }
}
