/*
 * Reports a count to the user with a toast built on the application context, then reloads the
 * fragment's media list; the count is fixed when the task is created.
 */
package com.ralnerex.android.xms.ui.fragments;

import android.support.v4.app.FragmentActivity;

import com.ralnerex.android.commons.AndroidUtils;

final class MediaSectionCleanupTask implements Runnable {
    final MediaSectionFragment fragment;
    final FragmentActivity activity;
    final int count;

    MediaSectionCleanupTask(MediaSectionFragment fragment, FragmentActivity activity, int count) {
        this.fragment = fragment;
        this.activity = activity;
        this.count = count;
    }

    @Override
    public final void run() {
        AndroidUtils.showToast(activity.getApplicationContext(), count);
        fragment.refreshMedia();
    }
}
