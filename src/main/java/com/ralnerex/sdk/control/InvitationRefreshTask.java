/*
 * Runnable that asks InvitationControl to request SMS credits for its parent control.
 */
package com.ralnerex.sdk.control;

final class InvitationRefreshTask implements Runnable {

    final InvitationControl control;

    InvitationRefreshTask(InvitationControl parent) {
        this.control = parent;
    }

    @Override
    public void run() {
        InvitationControl.requestSmsCredits(control);
    }
}
