package com.ralnerex.android.xms;

import android.content.DialogInterface;

/**
 * Positive button: closes the dialog, then begins registration with true, the counterpart of
 * NegativeChoiceListener.
 */
final class PositiveChoiceListener implements DialogInterface.OnClickListener {
    final RegistrationControl owner;

    PositiveChoiceListener(RegistrationControl registrationControl) {
        this.owner = registrationControl;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        this.owner.beginRegistration(true);
    }
}
