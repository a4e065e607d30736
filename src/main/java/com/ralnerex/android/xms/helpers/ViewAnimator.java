/*
 * Shows and hides one view with a pair of loaded animations, and can hide it again after a set
 * duration. setVisible hands the work to the UI thread, to StartAnimationTask when animating and
 * to ApplyVisibilityTask otherwise. AnimationCallback and HideDelayTimer share its package-private
 * fields to track the running animation, a queued one and the hide timer.
 */
package com.ralnerex.android.xms.helpers;

import android.app.Activity;
import android.os.CountDownTimer;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

public final class ViewAnimator {
	private final Activity activity;
	boolean animating;
	final long duration;
	final Animation inAnimation;
	ViewAnimatorListener listener;
	final Animation outAnimation;
	Animation pendingAnimation;
	final View view;
	CountDownTimer hideTimer;
	public ViewAnimator(Activity activity, View view, int inAnimId,
			int outAnimId) {
		// A duration of -1 turns auto-hide off, because only values above 0 start the hide timer.
		this(activity, view, inAnimId, outAnimId, -1L);
	}
	public ViewAnimator(final Activity activity, View view, int inAnimId,
			int outAnimId, long duration) {
		this.animating = false;
		this.pendingAnimation = null;
		this.activity = activity;
		this.view = view;
		this.inAnimation = AnimationUtils.loadAnimation(activity, inAnimId);
		this.outAnimation = AnimationUtils.loadAnimation(activity, outAnimId);
		this.duration = duration;
		// One listener and one interpolator serve both animations; AnimationCallback tells the
		// animations apart by identity.
		Animation.AnimationListener animationListener = new AnimationCallback(this, view);
		Interpolator interpolator = new DecelerateInterpolator();
		inAnimation.setAnimationListener( animationListener );
		inAnimation.setInterpolator( interpolator );
		outAnimation.setAnimationListener( animationListener );
		outAnimation.setInterpolator( interpolator );
	}
	public final boolean isVisible() {
		// During an out animation the view stays VISIBLE until the animation ends, so this reports
		// true while the view is hiding.
		return view.getVisibility() == View.VISIBLE;
	}
	public final boolean isAnimating() {
		return animating;
	}
	public final View getView() {
		return view;
	}
	public final void setVisible(boolean show, boolean animate) {
		// A pending auto-hide is cancelled first, so an explicit call is not undone by an earlier
		// countdown.
		if (hideTimer != null) {
			hideTimer.cancel();
		}
		if (animate) {
			activity.runOnUiThread(new StartAnimationTask(this, show));
		} else {
			activity.runOnUiThread(new ApplyVisibilityTask(this, show, animate));
		}
	}
	public final void setListener(ViewAnimatorListener listener) {
		this.listener = listener;
	}
}
