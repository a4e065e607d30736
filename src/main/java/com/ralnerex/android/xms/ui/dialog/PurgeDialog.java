package com.ralnerex.android.xms.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.ralnerex.android.xms.R;

/**
 * Tells the user that the account of this phone number was purged by the backend.
 */
public class PurgeDialog extends SherlockDialogFragment {

    public static PurgeDialog newInstance(final String phone) {
        final PurgeDialog dialog = new PurgeDialog();
        final Bundle args = new Bundle();
        args.putString("phone", phone);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity()).setTitle(R.string.error_fatal)
                .setMessage(getString(R.string.error_reactivate_purged_phone_number, getArguments().getString("phone")))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.ok, null).create();
    }
}
