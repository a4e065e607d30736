/*
 * Calls the verifying activity's handleState with the position captured when this runnable was
 * created.
 */
package com.ralnerex.android.xms.ui;

final class VerifyingRetryRunnable implements Runnable {
    final VerifyingActivity activity;
    final int position;

    VerifyingRetryRunnable(VerifyingActivity verifyingactivity, int i)
    {
        activity = verifyingactivity;
        position = i;
    }

    @Override
    public final void run()
    {
        activity.handleState(position);
    }
}
