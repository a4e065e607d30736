/*
 * Receives session status changes and only writes session, state and exception to the debug log
 * under SettingsActivity.TAG; no state is changed.
 */
package com.ralnerex.android.xms.ui;

import com.ralnerex.util.Log2;
import com.facebook.Session;
import com.facebook.SessionState;

final class FacebookSessionCallback implements Session.StatusCallback {

    private final SettingsActivity activity;

    FacebookSessionCallback(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void call(Session session, SessionState state, Exception exception) {
        Log2.debug(SettingsActivity.TAG, "onSessionStateChange called with session: " + session + ", state: " + state + ", exception: " + exception);
    }
}
