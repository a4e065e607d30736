/*
 * Cancel button handler for the leave-group dialog; it does nothing, so the group is not left and
 * the screen stays open.
 */
package com.ralnerex.android.xms.ui.fragments;

import android.content.DialogInterface;

final class GroupLeaveCancelListener implements DialogInterface.OnClickListener {
    final GroupWallFragment.LeaveDialogFragment fragment;

    GroupLeaveCancelListener(GroupWallFragment.LeaveDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
    // do nothing
    }
}
