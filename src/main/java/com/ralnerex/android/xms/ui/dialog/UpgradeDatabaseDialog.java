package com.ralnerex.android.xms.ui.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.ralnerex.android.xms.R;

/**
 * Blocks the screen while the database is upgraded; no key closes it, hideDialog does.
 */
public class UpgradeDatabaseDialog extends SherlockDialogFragment {
    private static UpgradeDatabaseDialog shown;

    public UpgradeDatabaseDialog() {
        setCancelable(false);
        shown = this;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getString(R.string.database_upgrade_dialog_text));
        dialog.setIndeterminate(true);
        dialog.setOnKeyListener(new UpgradeDatabaseKeyListener(this));
        return dialog;
    }

    public static void hideDialog() {
        final UpgradeDatabaseDialog dialog = shown;
        shown = null;
        if (dialog != null && dialog.getActivity() != null) {
            dialog.dismiss();
        }
    }
}
