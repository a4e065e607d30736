/*
 * Runnable wrapper that calls the fragment's refreshMedia(), so the refresh can be posted and run
 * later.
 */
package com.ralnerex.android.xms.ui.fragments;

final class MediaSectionRefreshTask implements Runnable {
    final MediaSectionFragment fragment;

    MediaSectionRefreshTask(MediaSectionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        fragment.refreshMedia();
    }
}
