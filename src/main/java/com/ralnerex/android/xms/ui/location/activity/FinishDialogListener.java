/*
 * Handles the positive button of the location-off dialog by closing the dialog and then finishing
 * the map activity, so the user leaves the map instead of waiting for a fix.
 */
package com.ralnerex.android.xms.ui.location.activity;

import android.content.DialogInterface;

final class FinishDialogListener implements android.content.DialogInterface.OnClickListener {
    
    final XMSAbstractMapActivity activity;

    FinishDialogListener(XMSAbstractMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.finish();
    }
}
