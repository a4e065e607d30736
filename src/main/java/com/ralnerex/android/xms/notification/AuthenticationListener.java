/*
 * Forwards each authentication event to the debug notifier, which shows the event type name as the
 * status text; the icon is set only if no debug notification exists yet.
 */
package com.ralnerex.android.xms.notification;

import com.ralnerex.sdk.control.AuthenticationEventListener;
import com.ralnerex.sdk.events.AuthenticationEvent;
import com.ralnerex.sdk.events.Event;

final class AuthenticationListener implements AuthenticationEventListener {

    final DebugNotifier debugNotifier;

    AuthenticationListener(DebugNotifier debugNotifier) {
        this.debugNotifier = debugNotifier;
    }

    @Override
    public final void onEvent(AuthenticationEvent authEvent) {
        debugNotifier.showStatus("AuthenticationEvent", authEvent.getType().name(), null);
    }
}
