/*
 * Puts the activity's shared touchListener back on both the image and its container once an
 * animation ends, undoing what ProfilePictureTouchDisableListener clears at the start.
 */
package com.ralnerex.android.xms.ui;

import android.animation.Animator;

final class ProfilePictureTouchRestoreListener implements Animator.AnimatorListener {
    private final ProfilePictureViewActivity activity;

    ProfilePictureTouchRestoreListener(ProfilePictureViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onAnimationStart(Animator animation) {
        // No action needed
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        // Until this runs, neither view reacts to touch.
        activity.imageView.setOnTouchListener(activity.touchListener);
        activity.container.setOnTouchListener(activity.touchListener);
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
