/*
 * Confirm button handler for the leave-group dialog that records an analytics event, leaves the
 * group chat and finishes the activity.
 */
package com.ralnerex.android.xms.ui.fragments;

import android.content.DialogInterface;

import com.ralnerex.android.xms.FlurryLogger;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.util.EventParams;

final class GroupLeaveConfirmListener implements DialogInterface.OnClickListener {
    final GroupWallFragment.LeaveDialogFragment fragment;

    GroupLeaveConfirmListener(GroupWallFragment.LeaveDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
    // User confirmed, so leave the group and close the screen
    EventParams params = new EventParams();
    // Logged before leaving, tagged with the source "From option".
    params.put("source", "From option");
    FlurryLogger.getInstance().logEventWithParams(FlurryLogger.EventType.GROUP_CONVERSATION_LEFT, params);
    // The group id comes from the dialog's "CONTACT_ID" argument, which must be set when the
    // dialog is built.
    XmsControl.getInstance().getClient().getCredentialControl().leaveGroupChat(fragment.getArguments().getString("CONTACT_ID"));
    fragment.getActivity().finish();
    }
}
