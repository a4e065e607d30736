/*
 * Clears the loading state of the display picture preference after setting a profile picture
 * failed, redraws the list rows and shows a short toast.
 */
package com.ralnerex.android.xms.ui;

import android.widget.Toast;

final class ProfilePictureFailedRunnable implements Runnable {
    private final SettingsActivity activity;

    ProfilePictureFailedRunnable(SettingsActivity activity) {
        this.activity = activity;
    }

    /**
     * It changes views and shows a toast, so it must run on the UI thread.
     */
    public final void run() {
        activity.displayPicturePreference.setLoading(false);
        activity.getListView().invalidateViews();
        Toast.makeText(activity, "Failed to set profile picture", Toast.LENGTH_SHORT).show();
    }
}
