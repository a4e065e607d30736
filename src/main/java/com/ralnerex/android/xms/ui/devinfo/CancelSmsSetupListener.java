/*
 * Cancel handler for the SMS setup dialog. It takes no action, so the button's default dismissal
 * of the dialog is the only effect.
 */
package com.ralnerex.android.xms.ui.devinfo;

import android.content.DialogInterface;

final class CancelSmsSetupListener implements DialogInterface.OnClickListener {
    final DevInfoActivity activity;

    CancelSmsSetupListener(DevInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface inDialogInterface, int inId) {
    }
}
