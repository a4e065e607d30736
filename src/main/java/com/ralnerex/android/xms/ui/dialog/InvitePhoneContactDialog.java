package com.ralnerex.android.xms.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.ralnerex.android.xms.R;

/**
 * Offers to invite a phone number that belongs to no user; Yes sends the invitation.
 */
public class InvitePhoneContactDialog extends SherlockDialogFragment implements DialogInterface.OnClickListener {
    String phoneNumber;

    public static InvitePhoneContactDialog newInstance(final String phoneNumber) {
        final InvitePhoneContactDialog dialog = new InvitePhoneContactDialog();
        final Bundle args = new Bundle();
        args.putString("phoneNumber", phoneNumber);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        phoneNumber = getArguments().getString("phoneNumber");
        return new AlertDialog.Builder(getActivity()).setTitle(R.string.invite_friend)
                .setMessage(R.string.invite_friend_not_xms_user)
                .setPositiveButton(android.R.string.yes, this)
                .setNegativeButton(android.R.string.no, null).create();
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        new InviteContactsTask(this).execute();
    }
}
