/*
 * Handles the negative button of the location-off dialog by closing it and opening the system
 * location source settings. The map activity stays open, so its onResume checks the setting again
 * when the user comes back.
 */
package com.ralnerex.android.xms.ui.location.activity;

import android.content.DialogInterface;
import android.content.Intent;

final class SettingsDialogListener implements android.content.DialogInterface.OnClickListener {

    final XMSAbstractMapActivity activity;

    SettingsDialogListener(XMSAbstractMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        Intent intent = new Intent(
                "android.settings.LOCATION_SOURCE_SETTINGS");
        activity.startActivity(intent);
    }
}
