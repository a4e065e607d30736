package com.ralnerex.android.xms.ui;

final class PhoneConfirmationRunnable implements Runnable {
    private final PhoneConfirmationOkListener listener;

    PhoneConfirmationRunnable(PhoneConfirmationOkListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        // Runs the caller-ID privacy check and then MNS verification, in that order, on the
        // executor's thread.
        RegisterNumberActivity activity = (RegisterNumberActivity) listener.fragment.getActivity();
        activity.checkForCallerIDPrivacywithMNS();
        activity.verifyWithMNS();
    }
}
