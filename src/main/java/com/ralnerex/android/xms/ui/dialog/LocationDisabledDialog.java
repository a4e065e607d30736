package com.ralnerex.android.xms.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.ralnerex.android.xms.R;

/**
 * Says that location access is off and offers the system location settings.
 */
public class LocationDisabledDialog extends SherlockDialogFragment implements DialogInterface.OnClickListener {

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity()).setTitle(R.string.dialog_location_disabled_title)
                .setMessage(R.string.dialog_location_disabled_message)
                .setPositiveButton(android.R.string.ok, this)
                .setNegativeButton(android.R.string.cancel, null).create();
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }
}
