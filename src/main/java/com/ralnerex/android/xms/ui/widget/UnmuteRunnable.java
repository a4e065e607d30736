/*
 * Clears the pinned flag on the listener's widget and refreshes the action bar; it runs on the UI
 * thread after an unmuted event for the current widget.
 */
package com.ralnerex.android.xms.ui.widget;

final class UnmuteRunnable implements Runnable {
    private final WidgetEventListener outer;

    UnmuteRunnable(WidgetEventListener widgetEventListener) {
        outer = widgetEventListener;
    }

    @Override
    public final void run() {
        outer.fragment.widget.setPinned(Boolean.valueOf(false));
        outer.fragment.refreshActionBarItems2();
    }
}
