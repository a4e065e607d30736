/*
 * Timer that, when it runs out, re-enables the add-contacts input if it is still disabled and
 * shows the fragment's pending status message as an error on the PIN field; ticks are ignored.
 */
package com.ralnerex.android.xms.ui.fragments;

import android.os.CountDownTimer;

final class AddContactsCountdownTimer extends CountDownTimer {
    final AddContactsFragment fragment;
    AddContactsCountdownTimer(AddContactsFragment fragment, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.fragment = fragment;
    }

    @Override
    public final void onTick(long millisUntilFinished) {
        // do nothing
    }

    @Override
    public final void onFinish() {
        // Skip when the fragment has no activity or the send button is already enabled.
        if (null == fragment.getActivity() || fragment.sendButton.isEnabled()) {
            return;
        }
        AddContactsFragment.setInputEnabled(fragment, true);
        if (null != fragment.statusMessage) {
            fragment.pinField.setError(fragment.statusMessage);
        }
    }
}
