/*
 * Counts down the ViewAnimator's duration and then hides its view, with or without animation as
 * chosen at creation. The tick interval equals the total, so onTick has nothing to do.
 */
package com.ralnerex.android.xms.helpers;

import android.os.CountDownTimer;

final class HideDelayTimer extends CountDownTimer {
	final ViewAnimator owner;
	final boolean animate;
	HideDelayTimer(ViewAnimator owner, long millisInFuture, long countDownInterval, boolean animate) {
		super(millisInFuture, countDownInterval);
		this.owner = owner;
		this.animate = animate;
	}
	@Override
	public final void onTick(long millisUntilFinished) {
	}
	@Override
	public final void onFinish() {
		owner.setVisible(false, animate);
	}
}
