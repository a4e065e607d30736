package com.ralnerex.android.xms;

import android.content.DialogInterface;

import com.ralnerex.sdk.ClientSession;

final class LogoutConfirmListener implements DialogInterface.OnClickListener {
    final RegistrationControl owner;

    LogoutConfirmListener(RegistrationControl owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        // Clears userId and commits the session edit before switching registration state to 3.
        owner.appComponent.getClient().getSession().setString("userId", null);
        owner.appComponent.getClient().getSession();
        ClientSession.commitEdits();
        owner.setRegistrationState(3);
    }
}
