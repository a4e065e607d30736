/*
 * Finishes each phase of one ViewAnimator's animations: the out animation ends by hiding the view
 * and calling onHidden, and the in animation ends by calling onShown and, if a duration is set,
 * starting a HideDelayTimer. After either ends, it starts a queued animation if there is one,
 * otherwise it clears the animating flag.
 */
package com.ralnerex.android.xms.helpers;

import android.view.View;
import android.view.animation.Animation;

final class AnimationCallback implements Animation.AnimationListener {
	final ViewAnimator owner;
	final View view;
	AnimationCallback(ViewAnimator owner, View view) {
		this.owner = owner;
		this.view = view;
	}
	@Override
	public final void onAnimationEnd(Animation animation) {
		// Compared by identity, since ViewAnimator registers this one listener on both of its
		// animation objects.
		if (animation == this.owner.outAnimation) {
			this.view.setVisibility(View.GONE);
			if (this.owner.listener != null) {
				this.owner.listener.onHidden();
			}
		} else if (animation == this.owner.inAnimation) {
			// hide again after the configured duration
			if (this.owner.duration > 0L) {
				this.owner.hideTimer = new HideDelayTimer(this.owner, this.owner.duration, this.owner.duration, true);
				this.owner.hideTimer.start();
			}
			if (this.owner.listener != null) {
				this.owner.listener.onShown();
			}
		}
		// Starting the queued animation here leaves animating true, so StartAnimationTask keeps
		// queuing instead of interrupting.
		if ((this.owner.pendingAnimation != null) && (this.owner.pendingAnimation != animation)) {
			this.view.startAnimation(this.owner.pendingAnimation);
			this.owner.pendingAnimation = null;
		} else {
			this.owner.animating = false;
		}
	}
	@Override
	public final void onAnimationRepeat(Animation animation) {
	}
	@Override
	public final void onAnimationStart(Animation animation) {
		this.owner.animating = true;
		// The view becomes visible as soon as the in animation starts so it can be seen while it
		// animates in; hiding waits for the out animation's end.
		if (animation == this.owner.inAnimation) {
			this.view.setVisibility(View.VISIBLE);
		}
	}
}
