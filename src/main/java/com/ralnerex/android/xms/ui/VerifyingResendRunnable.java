/*
 * Requests the verification code again for the full phone number the verifier holds, passing false
 * as the second argument.
 */
package com.ralnerex.android.xms.ui;

final class VerifyingResendRunnable implements Runnable {
    final VerifyingActivity activity;

    VerifyingResendRunnable(VerifyingActivity verifyingactivity)
    {
        activity = verifyingactivity;
    }

    @Override
    public final void run()
    {
        activity.verifier.requestVerificationCode(activity.verifier.getFullPhoneNumber(), false);
    }
}
