/*
 * Hides the contact profile's progress bar and loads the profile picture unless the refresh flag
 * is set.
 */
package com.ralnerex.android.xms.ui.fragments;

import android.view.View;

final class ProgressHideRunnable implements Runnable {
    final ContactProfileFragment fragment;
    final boolean refresh;

    ProgressHideRunnable(final ContactProfileFragment fragment1, final boolean flag) {
        fragment = fragment1;
        refresh = flag;
    }

    @Override
    public final void run() {
        // The profile is reloaded only when refresh is false.
        fragment.progressBar.setVisibility(View.GONE);
        if (!refresh) {
            fragment.loadProfilePicture();
        }
    }
}
