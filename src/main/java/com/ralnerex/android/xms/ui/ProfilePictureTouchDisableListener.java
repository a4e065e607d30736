/*
 * Removes the touch listeners from the image and its container while an animation runs, so taps
 * cannot start another animation, and runs the given end action when it finishes.
 */
package com.ralnerex.android.xms.ui;

import android.animation.Animator;

final class ProfilePictureTouchDisableListener implements Animator.AnimatorListener {
    private final ProfilePictureViewActivity activity;
    private final Runnable endAction;

    ProfilePictureTouchDisableListener(ProfilePictureViewActivity activity, Runnable endAction) {
        this.activity = activity;
        this.endAction = endAction;
    }

    @Override
    public final void onAnimationStart(Animator animation) {
        activity.imageView.setOnTouchListener(null);
        activity.container.setOnTouchListener(null);
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        // A cancelled platform Animator also reports its end, so the action still runs after a
        // cancel.
        endAction.run();
    }

    @Override
    public final void onAnimationCancel(Animator animation) {
        // No action needed
    }

    @Override
    public final void onAnimationRepeat(Animator animation) {
        // No action needed
    }
}
