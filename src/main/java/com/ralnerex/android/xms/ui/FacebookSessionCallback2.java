/*
 * Logs each Facebook session state change with its session, state and exception, and takes no
 * other action.
 */
package com.ralnerex.android.xms.ui;

import com.ralnerex.util.Log2;
import com.facebook.Session;
import com.facebook.SessionState;

final class FacebookSessionCallback2 implements Session.StatusCallback {
    final WelcomeActivity activity;

    FacebookSessionCallback2(WelcomeActivity welcomeactivity)
    {
        this.activity = welcomeactivity;
    }

    @Override
    public final void call(Session session, SessionState sessionstate, Exception exception)
    {
        Log2.debug(WelcomeActivity.LOG_TAG, "onSessionStateChange called with session: " + session + ", state: " + sessionstate + ", exception: " + exception);
    }
}
