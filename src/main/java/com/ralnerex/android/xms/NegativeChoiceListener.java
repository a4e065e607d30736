package com.ralnerex.android.xms;

import android.content.DialogInterface;

/**
 * Negative button: closes the dialog, then begins registration with false as the flag.
 */
final class NegativeChoiceListener implements DialogInterface.OnClickListener{
    final RegistrationControl owner;

    NegativeChoiceListener(RegistrationControl owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        owner.beginRegistration(false);
    }
}
