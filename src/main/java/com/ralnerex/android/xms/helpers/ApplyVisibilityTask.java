/*
 * Applies a show or hide at once without animation, notifies the ViewAnimator's listener, and on
 * show with a positive duration starts a HideDelayTimer that hides the view later.
 */
package com.ralnerex.android.xms.helpers;

import android.view.View;

final class ApplyVisibilityTask implements Runnable {
	final ViewAnimator owner;
	final boolean visible;
	final boolean animate;
	ApplyVisibilityTask(ViewAnimator owner, boolean visible, boolean animate) {
		this.owner = owner;
		this.visible = visible;
		this.animate = animate;
	}
	@Override
	public final void run() {
		if (visible) {
			owner.view.setVisibility(View.VISIBLE);
			if (owner.listener != null) {
				owner.listener.onShown();
			}
		} else {
			owner.view.setVisibility(View.GONE);
			if (owner.listener != null) {
				owner.listener.onHidden();
			}
		}
		if ((visible) && (owner.duration > 0L)) {
			// setVisible passes animate as false on this path, so the automatic hide also skips
			// animation.
			owner.hideTimer = new HideDelayTimer(owner, owner.duration, owner.duration, animate);
			owner.hideTimer.start();
		}
	}
}
