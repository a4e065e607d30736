/*
 * Follows the same flow as the invite helper, but after the capability check it warns the user and
 * opens a group chat with the filtered contacts instead of inviting them.
 */
package com.ralnerex.android.xms.ui;

import android.content.Context;

import com.ralnerex.android.commons.AndroidUtils;
import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.android.xms.helpers.GroupContactSessionHelper;
import com.ralnerex.android.xms.helpers.GroupContactSessionHelper.State;

import java.util.Set;

/**
 * After the capabilities check, shows a toast and a warning when more than
 * one filtered contact is left.
 */
final class GroupCapabilityToastHelper extends GroupContactSessionHelper {
    final Set participants;
    final ChatActivity activity;

    GroupCapabilityToastHelper(ChatActivity chatActivity, Context context, Set participants) {
        super(context);
        this.activity = chatActivity;
        this.participants = participants;
    }

    @Override
    protected final void onStateChanged(State newState) {
        switch (newState) {
            case CAPABILITIES_CHECK_DONE:
                // Removes itself from the network controller before acting, so it stops receiving
                // network events after the first completed check.
                XmsControl.getInstance().getClient().getNetworkController().removeListener(GroupCapabilityToastHelper.this);
                Set groupSessionParticipants = getUpdatedContacts();
                Set capabilitiesWarnedContacts = ChatActivity.filterCapableContacts(activity,
                        participants, groupSessionParticipants);
                // Needs at least two contacts: with three left, the toast is shown and a group
                // chat starts with all three; with one or none left, nothing happens.
                if (capabilitiesWarnedContacts.size() > 1) {
                    AndroidUtils.showToast(activity.getApplicationContext(),
                            R.string.toast_group_warning_limited_user_capability);
                    activity.startGroupChat(capabilitiesWarnedContacts);
                }
                break;
            default:
                break;
        }
    }
}
