/*
 * Hides the activity's bar when run, so the hide can be posted or delayed like any Runnable.
 */
package com.ralnerex.android.xms.ui;

final class PhotoPreviewRefresher implements Runnable {
    private final PhotoPreviewActivity activity;

    PhotoPreviewRefresher(PhotoPreviewActivity activity) {
        this.activity = activity;
    }

    public final void run() {
        activity.hideBar();
    }
}
