package com.ralnerex.android.xms.ui.fragments;

final class ProgressHideRunnable implements Runnable {
    final ContactProfileFragment fragment;
    final boolean refresh;

    ProgressHideRunnable(final ContactProfileFragment fragment1, final boolean flag) {
        fragment = fragment1;
        refresh = flag;
    }

    @Override
    public final void run() {
        // 8 is View.GONE. The profile is reloaded only when refresh is false.
        fragment.progressBar.setVisibility(8);
        if (!refresh) {
            fragment.loadProfilePicture();
        }
    }
}
