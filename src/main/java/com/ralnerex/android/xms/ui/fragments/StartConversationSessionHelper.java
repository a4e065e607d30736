/*
 * Runs a capability check for the contacts chosen for a new conversation, then starts the
 * conversation or cancels. startCapabilitiesCheck registers this helper as a listener on the
 * message controller. When the check reaches CAPABILITIES_CHECK_DONE, the helper unregisters,
 * tells the user about contacts reported as updated and drops them, then starts a conversation
 * with whoever remains.
 */
package com.ralnerex.android.xms.ui.fragments;

import android.content.Context;

import com.ralnerex.android.commons.AndroidUtils;
import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.helpers.GroupContactSessionHelper;
import com.ralnerex.sdk.control.ContactControl;
import com.ralnerex.util.StringUtils;

import java.util.HashSet;
import java.util.Set;

final class StartConversationSessionHelper extends GroupContactSessionHelper {
    final StartConversationHelperFragment fragment;

    StartConversationSessionHelper(StartConversationHelperFragment fragment, Context context) {
        super(context);
        this.fragment = fragment;
    }

    @Override
    protected final void onStateChanged(State newState) {
        switch(newState) {
            case CAPABILITIES_CHECK_DONE:
                final ContactControl controller = StartConversationHelperFragment.getMessageController();
                // Unregistering here pairs with the registration in startCapabilitiesCheck, so the
                // listener lasts for one check.
                controller.removeListener(this);
                final Set<String> selectedContacts = getSelectedContacts();
                final Set<String> updatedContacts = getUpdatedContacts();

                // If there are updated contacts then inform the user and remove them from the list 
                if (!updatedContacts.isEmpty()) {
                    // A set, so contacts sharing a display name are listed once and counted once
                    // when picking the single or multiple message; the join order follows the
                    // HashSet.
                    final Set<String> updatedContactNames = new HashSet<String>();
                    for (String contactId : updatedContacts) {
                        updatedContactNames.add(controller.getDisplayName(contactId));
                    }
                    final String singleQuotedContacts = StringUtils.join(',', updatedContactNames.toArray());
                    String message;
                    if (updatedContactNames.size() == 1) {
                        message = fragment.getString(R.string.group_convo_invite_update_canceled_single);
                    } else {
                        message = fragment.getString(R.string.group_convo_invite_update_canceled_multiple);
                    }
                    AndroidUtils.showToast(fragment.getHostActivity(), singleQuotedContacts + " " + message);

                    // Example: selected {a, b, c} with b updated toasts b's name and leaves {a,
                    // c}; if every selected contact was updated, cancelSending runs instead.
                    selectedContacts.removeAll(updatedContacts);
                }

                if (!selectedContacts.isEmpty()) {
                    fragment.startNewConversation(selectedContacts);
                } else {
                    fragment.cancelSending();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public final void startCapabilitiesCheck(Set<String> selectedContacts) {
        super.startCapabilitiesCheck(selectedContacts);
        StartConversationHelperFragment.getMessageController().addListener(this);
    }
}
