/*
 * Carries an email and its verified flag to the UI thread and applies them with
 * updateEmailPreference, reaching the activity through the listener that created it.
 */
package com.ralnerex.android.xms.ui;

final class SettingsEmailRunnable implements Runnable {
    private final SettingsEmailVerificationListener listener;
    private final String email;
    private final boolean verified;

    SettingsEmailRunnable(SettingsEmailVerificationListener listener, String email, boolean verified) {
        this.listener = listener;
        this.email = email;
        this.verified = verified;
    }

    public final void run() {
        listener.activity.updateEmailPreference(email, verified);
    }
}
