/*
 * Countdown that, when it runs out, drops one matched contact from the controller and broadcasts
 * the shorter nearby list.
 */
package com.ralnerex.android.xms.location;

import android.os.CountDownTimer;

final class ContactExpiryTimer extends CountDownTimer {
    final StartTimerTask task;

    ContactExpiryTimer(StartTimerTask task, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.task = task;
    }

    @Override
    public final void onTick(long millisUntilFinished) {
        // Nothing to do here
    }

    @Override
    public final void onFinish() {
        // removeContact also takes this timer out of expiryTimers, so a finished timer leaves no
        // entry behind.
        task.controller.removeContact(task.contact);
        task.controller.broadcastUpdate();
    }
}
