/*
 * Receives every Facebook session state change for FacebookConnectActivity and decides how the
 * activity ends. Any exception ends it: a cancellation without the preconfigured-permissions text
 * finishes with RESULT_CANCELED, and every other exception goes through finishWithError. With no
 * exception, OPENED hands the session to SessionOpenedTask on a background executor, and
 * CLOSED_LOGIN_FAILED finishes with an error message from resources. All other states are only
 * logged.
 */
package com.ralnerex.android.commons.facebook.ui;

import static com.ralnerex.android.commons.facebook.ui.FacebookConnectActivity.TAG;

import android.app.Activity;

import com.ralnerex.android.xms.R;
import com.ralnerex.util.Log2;
import com.ralnerex.util.TaskExecutor;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;

/**
 * Wraps any callbacks from Facebook on state change.
 */
final class SessionStatusCallback implements Session.StatusCallback {

    final FacebookConnectActivity activity;

    SessionStatusCallback(FacebookConnectActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void call(Session session, SessionState state, Exception exception) {
        Log2.debug(TAG, "onSessionStateChange called with session: "
                + session + ", exception: " + exception);
        if (state != null) {
            Log2.debug(TAG, "state: " + state.name());
        }

        if (exception != null) {
            // A cancellation is only reported as an error when it is caused by preconfigured permissions
            boolean reportError;
            if (exception instanceof FacebookOperationCanceledException) {
                // Note that the message may be null!
                String message = exception.getMessage();
                // Only a cancellation whose message contains this text counts as an error. For
                // example, a cancellation with a null message gives reportError false and ends
                // with RESULT_CANCELED.
                reportError =
                        message != null && message.contains("The app is not authorized because it has preconfigured permissions");
            } else {
                reportError = true;
            }

            if (reportError) {
                // finishWithError also logs the session helper out before finishing.
                activity.finishWithError(exception.getMessage());
            } else {
                // A plain cancel sets no error message and does not log out.
                activity.setResult(Activity.RESULT_CANCELED);
                activity.finish();
            }

        } else {
            switch (state) {
                case OPENED:
                    Log2.debug(TAG, "onSessionOpened called with session: " + session);
                    final TaskExecutor taskExecutor = TaskExecutor.getInstance();
                    // The helper call runs on the executor rather than on this thread; the
                    // activity stays open until FinishActivityTask runs.
                    taskExecutor.submit(new SessionOpenedTask(activity, session));
                    break;

                case CLOSED_LOGIN_FAILED:
                    Log2.debug(TAG, "onSessionLoginFailed called with session: " + session);
                    // A failed login reports a message from resources, because no exception text
                    // is available here.
                    activity.finishWithError(activity.getString(R.string.msg_facebook_failed));
                    break;

                // Intermediate states and a plain close need no action, so the activity stays
                // open.
                case OPENING:
                    Log2.debug(TAG, "onSessionOpening called with session: " + session);
                    break;

                case CREATED:
                    Log2.debug(TAG, "onSessionCreated called with session: " + session);
                    break;

                case CREATED_TOKEN_LOADED:
                    Log2.debug(TAG, "onSessionTokenLoaded called with session: " + session);
                    break;

                case OPENED_TOKEN_UPDATED:
                    Log2.debug(TAG, "onSessionTokenUpdated called with session: " + session);
                    break;

                case CLOSED:
                    Log2.debug(TAG, "onSessionClosed called with session: " + session);
                    break;

                default:
                    break;
            }
        }
    }
}
