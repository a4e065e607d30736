/*
 * Flags pending chat changes. onEvent passes each incoming chat event through the static type test
 * and, when it matches, sets both flags together under the instance lock, so a reader that
 * synchronizes on the same object sees them set as a pair.
 */
package com.ralnerex.android.xms;

import com.ralnerex.sdk.control.ChatEventListener;
import com.ralnerex.sdk.events.ChatEvent;
import com.ralnerex.sdk.events.Event;

public final class ChatMessageListener implements ChatEventListener {
    private boolean hasChanges;
    private boolean pending;

    @Override
    public final void onEvent(final ChatEvent event) {
        // Events of any other type leave both flags untouched.
        if (isChatMessageEvent(event)) {
            synchronized (this) {
                hasChanges = true;
                pending = true;
            }
        }
    }

    private ChatMessageListener() {
        // no instances
    }

    /**
     * Returns true for message adds, removals, updates and batch updates, and for group and
     * conversation changes such as joins, leaves, mutes and favorites. The event must not be null.
     */
    public static boolean isChatMessageEvent(final ChatEvent event) {
        return event.getType() == ChatEvent.Type.CHATMESSAGE_ADDED
                || event.getType() == ChatEvent.Type.CHATMESSAGE_REMOVED
                || event.getType() == ChatEvent.Type.CHATMESSAGE_UPDATED
                || event.getType() == ChatEvent.Type.CHATMESSAGE_BATCH_UPDATED || event.getType() == ChatEvent.Type.GROUP_NEW_CONVERSATION
                || event.getType() == ChatEvent.Type.CONVERSATION_MUTED || event.getType() == ChatEvent.Type.CONVERSATION_UNMUTED
                || event.getType() == ChatEvent.Type.GROUP_PARTICIPANT_JOINED || event.getType() == ChatEvent.Type.GROUP_PARTICIPANT_LEFT
                || event.getType() == ChatEvent.Type.CONVERSATION_FAVORITED || event.getType() == ChatEvent.Type.CONVERSATION_UNFAVORITED;
    }
}
