/*
 * Starts the activity's exit animation when a touch is released on whichever view this listener is
 * attached to.
 */
package com.ralnerex.android.xms.ui;

import android.view.MotionEvent;
import android.view.View;

final class ProfilePictureTouchListener implements View.OnTouchListener {
    private final ProfilePictureViewActivity activity;

    ProfilePictureTouchListener(ProfilePictureViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            activity.animateOut();
        }
        // Returning true for every event, ACTION_DOWN included, keeps the gesture coming so that
        // ACTION_UP is delivered.
        return true;
    }
}
