/*
 * Runs off the UI thread on TaskExecutor once a session opens. It hands the session and the
 * activity's intent extras to the session helper, then posts FinishActivityTask, so the activity
 * closes only after that call returns.
 */
package com.ralnerex.android.commons.facebook.ui;

import android.os.Bundle;

import com.facebook.Session;

final class SessionOpenedTask implements Runnable {

    final FacebookConnectActivity activity;
    final Session session;

    SessionOpenedTask(FacebookConnectActivity activity, Session session) {
        this.activity = activity;
        this.session = session;
    }

    @Override
    public final void run() {
        Bundle params = activity.getIntent().getExtras();
        activity.sessionManager.onSessionStateChange(session, params);

        activity.runOnUiThread(new FinishActivityTask(this));
    }
}
