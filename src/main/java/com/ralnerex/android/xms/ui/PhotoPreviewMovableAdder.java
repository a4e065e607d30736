/*
 * Adds one movable, fixed at construction, to the activity's stamp manager when run, so the
 * addition can be deferred by posting it.
 */
package com.ralnerex.android.xms.ui;

import com.ralnerex.android.xms.ui.movables.Movable;

final class PhotoPreviewMovableAdder implements Runnable {
    private final PhotoPreviewActivity activity;
    private final Movable movable;

    PhotoPreviewMovableAdder(PhotoPreviewActivity activity, Movable movable) {
        this.activity = activity;
        this.movable = movable;
    }

    public final void run() {
        activity.stampManager.addMovable(movable);
    }
}
