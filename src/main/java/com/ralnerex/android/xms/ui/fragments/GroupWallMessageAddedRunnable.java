/*
 * Carries a chat event from the listener to the UI thread and adds its widget to the wall. The
 * event's data must be a WidgetChatMessage, which the listener checks before posting.
 */
package com.ralnerex.android.xms.ui.fragments;

import com.ralnerex.sdk.events.ChatEvent;
import com.ralnerex.sdk.model.WidgetChatMessage;

final class GroupWallMessageAddedRunnable implements Runnable {
    final ChatEvent event;
    final GroupWallChatEventListener parent;

    GroupWallMessageAddedRunnable(final GroupWallChatEventListener chatEventListener, final ChatEvent chatEvent) {
        parent = chatEventListener;
        event = chatEvent;
    }

    @Override
    public final void run() {
        parent.fragment.addWidget(((WidgetChatMessage) event.getData()).getWidget());
    }
}
