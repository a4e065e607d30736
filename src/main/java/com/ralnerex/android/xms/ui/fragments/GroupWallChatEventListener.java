/*
 * Narrows SDK chat events down to those about one group wall and posts the matching work to the UI
 * thread. A group membership event starts a close-or-refresh check. A failed add-participants
 * action is handed to the app's event dispatcher. A pending widget message of type CREATED adds
 * its widget to the wall.
 */
package com.ralnerex.android.xms.ui.fragments;

import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.sdk.ProtocolException2;
import com.ralnerex.sdk.control.ChatEventListener;
import com.ralnerex.sdk.events.ChatEvent;
import com.ralnerex.sdk.events.Event;
import com.ralnerex.sdk.events.GroupChatEvent;
import com.ralnerex.sdk.model.WidgetChatMessage;

/**
 * Handles chat events, forwards them to the UI thread on the parent activity.
 *
 */
final class GroupWallChatEventListener implements ChatEventListener {
    final GroupWallFragment fragment;

    GroupWallChatEventListener(final GroupWallFragment fragment1) {
        fragment = fragment1;
    }

    @Override
    public final void onEvent(final ChatEvent chatEvent) {
        boolean notPendingWidget = false;
        if (chatEvent instanceof GroupChatEvent) {
            // All four membership events go through the same runnable, which either closes the
            // screen or refreshes it.
            if (ChatEvent.Type.ACTION_LEAVE_CONVERSATION_OK.equals(chatEvent.getType()) 
            		|| ChatEvent.Type.GROUP_NEW_CONVERSATION.equals(chatEvent.getType()) 
            		|| ChatEvent.Type.GROUP_PARTICIPANT_JOINED.equals(chatEvent.getType()) 
            		|| ChatEvent.Type.GROUP_PARTICIPANT_LEFT.equals(chatEvent.getType())) {
                // Events for other groups are dropped before anything is posted.
                if (!fragment.groupId.equals(((GroupChatEvent) chatEvent).getGroupId())) return;
                fragment.runOnUiThread(new GroupWallLeaveRunnable(this));
            } else if (ChatEvent.Type.ACTION_ADD_PARTICIPANTS_FAIL.equals(chatEvent.getType())) {
            	XmsControl.getInstance().getEventDispatcher().accept((ProtocolException2)chatEvent.getData());
            }
        } else {
            // notPendingWidget guards the casts below, so only CHATMESSAGE_ADDED_PENDING events
            // that carry a WidgetChatMessage get through.
            if (!chatEvent.getType().equals(ChatEvent.Type.CHATMESSAGE_ADDED_PENDING) || !(chatEvent.getData() instanceof WidgetChatMessage)) notPendingWidget = true;
            if (!notPendingWidget && ((WidgetChatMessage) chatEvent.getData()).getMessageType() == WidgetChatMessage.MessageType.CREATED) {
                final WidgetChatMessage message = (WidgetChatMessage) chatEvent.getData();
                // The widget's own group id decides which wall the message belongs to.
                if (!fragment.groupId.equals(message.getWidget().getGroupId())) return;
                fragment.runOnUiThread(new GroupWallMessageAddedRunnable(this, chatEvent));
            }
        }
    }
}
