/*
 * Compares the participants passed in at construction with the contacts reported after the group
 * session's capability check, using ChatActivity.filterCapableContacts, and forwards the result to
 * the activity's inviteParticipants.
 */
package com.ralnerex.android.xms.ui;

import android.content.Context;

import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.android.xms.helpers.GroupContactSessionHelper;
import com.ralnerex.android.xms.helpers.GroupContactSessionHelper.State;

import java.util.Set;

/**
 * After the capabilities check, passes the filtered contacts to the chat
 * activity when any are left.
 */
final class GroupCapabilityHelper extends GroupContactSessionHelper {
    final Set participants;
    final ChatActivity activity;

    GroupCapabilityHelper(ChatActivity chatActivity, Context context, Set participants) {
        super(context);
        this.activity = chatActivity;
        this.participants = participants;
    }

    @Override
    protected final void onStateChanged(State newState) {
        switch (newState) {
            case CAPABILITIES_CHECK_DONE:
                // Unregisters first, so this helper stops receiving network events after one
                // completed check; every other state is ignored.
                XmsControl.getInstance().getClient().getNetworkController().removeListener(GroupCapabilityHelper.this);
                Set groupSessionParticipants = getUpdatedContacts();
                Set capabilitiesWarnedContacts = ChatActivity.filterCapableContacts(activity,
                        participants, groupSessionParticipants);
                // The filter's result must be non-null, since isEmpty is called on it directly; an
                // empty set means no invitation is sent.
                if (!capabilitiesWarnedContacts.isEmpty()) {
                    activity.inviteParticipants(capabilitiesWarnedContacts);
                }
                break;
            default:
                break;
        }
    }
}
