/*
 * Runs once, just before the image view is first drawn, to derive the starting offset and scale
 * for the activity's entry animation, and then starts it with animateIn.
 */
package com.ralnerex.android.xms.ui;

import android.view.ViewTreeObserver;

final class ProfilePictureLayoutListener implements ViewTreeObserver.OnPreDrawListener {
    private final ProfilePictureViewActivity activity;
    private final int startX, startY, originalWidth, originalHeight;

    ProfilePictureLayoutListener(ProfilePictureViewActivity activity, int startX, int startY, int originalWidth, int originalHeight) {
        this.activity = activity;
        this.startX = startX;
        this.startY = startY;
        this.originalWidth = originalWidth;
        this.originalHeight = originalHeight;
    }

    @Override
    public final boolean onPreDraw() {
        // Pre-draw listeners fire before every frame, so removing itself first limits this work to
        // one frame.
        activity.imageView.getViewTreeObserver().removeOnPreDrawListener(this);
        int[] location = new int[2];
        activity.imageView.getLocationOnScreen(location);
        // Turns the source's screen position into an offset from the view: a source at x 100 with
        // the view at 40 gives 60.
        activity.startX = startX - location[0];
        activity.startY = startY - location[1];
        // A value of -1 means no target size was set, so the measured size is used instead.
        if (activity.targetWidth == -1) {
            activity.targetWidth = activity.imageView.getWidth();
        }
        if (activity.targetHeight == -1) {
            activity.targetHeight = activity.imageView.getHeight();
        }
        // The float casts avoid integer division: a 200-pixel source over an 800-pixel target
        // gives 0.25, not 0.
        activity.startScaleX = (float) originalWidth / (float) activity.targetWidth;
        activity.startScaleY = (float) originalHeight / (float) activity.targetHeight;
        activity.animateIn();
        return true;
    }
}
