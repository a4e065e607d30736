/*
 * Handles a failed widget update on the UI thread: it passes true to the fragment's mute item
 * update, then calls showError with null.
 */
package com.ralnerex.android.xms.ui.widget;

final class UpdateFailureRunnable implements Runnable {
    private final WidgetEventListener outer;

    UpdateFailureRunnable(WidgetEventListener widgetEventListener) {
        outer = widgetEventListener;
    }

    @Override
    public final void run() {
        outer.fragment.updateMuteItem(true);
        outer.fragment.showError(null);
    }
}
