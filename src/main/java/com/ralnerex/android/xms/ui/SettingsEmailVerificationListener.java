/*
 * Handles only GOT_SERVER_LAST_KNOWN_EMAIL events and ignores other types. It removes
 * activity.accountListener from the status controller and then posts the email and verified flag
 * to the UI thread.
 */
package com.ralnerex.android.xms.ui;

import com.ralnerex.sdk.control.EmailVerificationListener;
import com.ralnerex.sdk.events.EmailVerificationEvent;
import com.ralnerex.sdk.events.Event;

final class SettingsEmailVerificationListener implements EmailVerificationListener {
    /**
     * Package-private so that SettingsEmailRunnable can reach the activity.
     */
    final SettingsActivity activity;

    SettingsEmailVerificationListener(SettingsActivity activity) {
        this.activity = activity;
    }

    public final void onEvent(EmailVerificationEvent event) {
        if (event.getType().equals(EmailVerificationEvent.Type.GOT_SERVER_LAST_KNOWN_EMAIL)) {
            String email = event.getEmail();
            boolean verified = event.isVerified();
            activity.statusController.removeListener(activity.accountListener);
            activity.runOnUiThread(new SettingsEmailRunnable(this, email, verified));
        }
    }
}
