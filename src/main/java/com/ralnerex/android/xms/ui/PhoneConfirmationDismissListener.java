/*
 * Closes the phone-confirmation dialog when its button is clicked, dismissing through the
 * DialogInterface given to onClick rather than through the fragment.
 */
package com.ralnerex.android.xms.ui;

import android.content.DialogInterface;

final class PhoneConfirmationDismissListener implements DialogInterface.OnClickListener {
    private final RegisterNumberActivity.PhoneConfirmationDialogFragment fragment;

    PhoneConfirmationDismissListener(RegisterNumberActivity.PhoneConfirmationDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int id) {
        dialogInterface.dismiss();
    }
}
