package com.ralnerex.android.xms.ui;

final class PhoneConfirmationRunnable implements Runnable {
    private final RegisterNumberActivity activity;

    PhoneConfirmationRunnable(PhoneConfirmationOkListener listener) {
        // Read on the click thread: once the dialog is dismissed its fragment has no activity.
        this.activity = (RegisterNumberActivity) listener.fragment.getActivity();
    }

    @Override
    public final void run() {
        // Runs the caller-ID privacy check and then MNS verification, in that order, on the
        // executor's thread.
        activity.checkForCallerIDPrivacywithMNS();
        activity.verifyWithMNS();
    }
}
