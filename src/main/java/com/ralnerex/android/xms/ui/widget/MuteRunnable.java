/*
 * Marks the listener's widget as pinned and refreshes the action bar; the listener posts it to the
 * UI thread on a muted event.
 */
package com.ralnerex.android.xms.ui.widget;

final class MuteRunnable implements Runnable {
    private final WidgetEventListener outer;

    MuteRunnable(WidgetEventListener widgetEventListener) {
        outer = widgetEventListener;
    }

    @Override
    public final void run() {
        outer.fragment.widget.setPinned(Boolean.valueOf(true));
        outer.fragment.refreshActionBarItems2();
    }
}
