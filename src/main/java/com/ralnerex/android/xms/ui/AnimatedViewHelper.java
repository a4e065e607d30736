package com.ralnerex.android.xms.ui;

import android.app.Activity;
import android.os.CountDownTimer;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;

/**
 * A helper for any blue view that is animated time-to-time on the screen.
 * */
public class AnimatedViewHelper {
	private final Activity ownerActivity;
	private final View view;
	private final Animation animationIn;
	private final Animation animationOut;
	private CountDownTimer displayTimeoutCounter;
	private final long displayTimeout;
	private AnimatedViewListener listener;

	/**
	 * Create a new animated helper that doesn't hide the view if is visible.
	 *
	 * @param ownerActivity
	 *            The activity that inflates the view.
	 * @param view
	 *            The view that will be animated.
	 * @param animationInId
	 *            The id for the shown animation.
	 * @param animationOutId
	 *            The id for the hide animation.
	 */
	public AnimatedViewHelper(Activity ownerActivity, View view, int animationInId, int animationOutId) {
		// -1 turns off auto-hide, because only a positive timeout starts the timer.
		this(ownerActivity, view, animationInId, animationOutId, -1);
	}

	/**
	 * Create a new animated helper.
	 *
	 * @param ownerActivity
	 *            The activity that inflates the view.
	 * @param view
	 *            The view that will be animated.
	 * @param animationInId
	 *            The id for the shown animation.
	 * @param animationOutId
	 *            The id for the hide animation.
	 * @param displayTimeout
	 *            If greater than zero, the view is hidden automatically when
	 *            the timeout expires
	 */
	public AnimatedViewHelper(Activity ownerActivity, final View view, int animationInId, int animationOutId,
		long displayTimeout) {

		this.ownerActivity = ownerActivity;
		this.view = view;

		animationIn = AnimationUtils.loadAnimation(ownerActivity, animationInId);
		animationOut = AnimationUtils.loadAnimation(ownerActivity, animationOutId);
		this.displayTimeout = displayTimeout;

		// One listener serves both animations and tells them apart by identity.
		Animation.AnimationListener animationListener = new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
				// The view becomes visible when the in-animation starts so it is drawn. It is
				// hidden only after the out-animation ends.
				if (animation == animationIn) {
					view.setVisibility(View.VISIBLE);
				}
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				if (animation == animationOut) {
					view.setVisibility(View.GONE);

					if (listener != null) {
						listener.animatedViewClosed();
					}
				} else if (animation == animationIn) {
					// Auto-hide starts only once the view is fully shown, and that hide is also
					// animated.
					setupTimer(true, true);

					if (listener != null) {
						listener.animatedViewOpened();
					}
				}
			}
		};

		DecelerateInterpolator interpolator = new DecelerateInterpolator();

		animationIn.setAnimationListener(animationListener);
		animationIn.setInterpolator(interpolator);

		animationOut.setAnimationListener(animationListener);
		animationOut.setInterpolator(interpolator);
	}

	public boolean isVisible() {
		return view.getVisibility() == View.VISIBLE;
	}

	public View getView() {
		return view;
	}

	/**
	 * Show / Hide the view.
	 *
	 * @param visible
	 *            If true, the view is displayed.
	 * @param animated
	 *            If true, the view will show with an animation, if not it is
	 *            shown directly.
	 */
	public void setVisibility(final boolean visible, final boolean animated) {
		// Any pending auto-hide is cancelled first. A manual show restarts the timeout, and a
		// manual hide is not followed by a second one.
		if (displayTimeoutCounter != null) {
			displayTimeoutCounter.cancel();
		}

		if (animated) {
			// Both paths run on the UI thread, so this may be called from any thread.
			ownerActivity.runOnUiThread(new Runnable() {
				public void run() {
					view.startAnimation(visible ? animationIn : animationOut);
				}
			});
		} else {
			ownerActivity.runOnUiThread(new Runnable() {
				public void run() {
					if (visible) {
						view.setVisibility(View.VISIBLE);
					} else {
						view.setVisibility(View.GONE);
					}

					setupTimer(visible, animated);
				}
			});
		}
	}
	
	/**
	 * With displayTimeout 3000 the tick interval equals the whole timeout, so onFinish fires once
	 * after 3 s. Zero or less starts nothing.
	 */
	private void setupTimer (final boolean visible, final boolean animated) {
		if (visible && displayTimeout > 0) {
			displayTimeoutCounter = new CountDownTimer(displayTimeout, displayTimeout) {
				public void onTick(long millisUntilFinished) {
				}

				public void onFinish() {
					// Hides the same way the view was shown, animated or not.
					setVisibility(false, animated);
				}
			};

			displayTimeoutCounter.start();
		}
	}

	protected void setAnimatedViewListener(AnimatedViewListener listener) {
		this.listener = listener;
	}
	
	
}
