/*
 * Finishes the activity when run; as a Runnable, the call can be deferred, for instance until an
 * animation ends.
 */
package com.ralnerex.android.xms.ui;

final class ProfilePictureFinisher implements Runnable {
    private final ProfilePictureViewActivity activity;

    ProfilePictureFinisher(ProfilePictureViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.finish();
    }
}
