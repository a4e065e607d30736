/*
 * Shows the activity's bar when run, so showing it can be posted or delayed as a Runnable.
 */
package com.ralnerex.android.xms.ui;

final class PhotoPreviewUpdater implements Runnable {
    private final PhotoPreviewActivity activity;

    PhotoPreviewUpdater(PhotoPreviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.showBar();
    }
}
