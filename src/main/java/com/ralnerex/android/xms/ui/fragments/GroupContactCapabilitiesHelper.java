/*
 * Waits until the session helper's capabilities check is done, then passes the given participants
 * and the updated contacts to the group wall fragment.
 */
package com.ralnerex.android.xms.ui.fragments;

import android.content.Context;

import com.ralnerex.android.xms.helpers.GroupContactSessionHelper;

import java.util.Set;

/**
 * Waits for the capabilities check of the given participants to finish and hands the result to the fragment.
 *
 */
final class GroupContactCapabilitiesHelper extends GroupContactSessionHelper {
    final GroupWallFragment fragment;
    final Set participants;

    GroupContactCapabilitiesHelper(final GroupWallFragment fragment1, final Context context, final Set set ) {
        super(context);
        fragment = fragment1;
        participants = set;
    }

    @Override
    protected final void onStateChanged(final GroupContactSessionHelper.State state) {
       switch (state) {
           // Every state other than the finished check is ignored.
           default:
               break;

           case CAPABILITIES_CHECK_DONE:
               // Unregisters from the network controller before adding, so this helper gets no
               // more state changes from it.
               fragment.client.getNetworkController().removeListener(this);
               fragment.addParticipants(participants, getUpdatedContacts());
               break;
       }
    }
}
