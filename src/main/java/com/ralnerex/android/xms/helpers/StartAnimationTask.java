/*
 * Starts the ViewAnimator's in or out animation on the UI thread, or queues it when another
 * animation is running.
 */
package com.ralnerex.android.xms.helpers;

import android.view.animation.Animation;

final class StartAnimationTask implements Runnable {
	final ViewAnimator owner;
	final boolean show;
	StartAnimationTask(ViewAnimator owner, boolean show) {
		this.owner = owner;
		this.show = show;
	}
	@Override
	public final void run() {
		Animation animation;
		if (show) {
			animation = owner.inAnimation;
		} else {
			animation = owner.outAnimation;
		}
		if (!owner.animating) {
			owner.view.startAnimation(animation);
		} else if (owner.view.getAnimation() != animation) {
			owner.pendingAnimation = animation;
		}
	}
}
