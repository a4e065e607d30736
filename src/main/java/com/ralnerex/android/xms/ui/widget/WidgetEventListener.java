/*
 * Turns SDK widget events into UI changes for a widget view fragment. Each handled event is posted
 * to the UI thread as a small runnable that reaches back through the fragment field. Update
 * failures act whatever widget they concern. Mute and unmute events act only when their id matches
 * the fragment's current widget; every other event type is ignored.
 */
package com.ralnerex.android.xms.ui.widget;

import com.ralnerex.sdk.events.Event;
import com.ralnerex.sdk.events.WidgetEvent;

final class WidgetEventListener implements com.ralnerex.sdk.control.WidgetEventListener {
    /**
     * Package-visible because the mute, unmute and failure runnables read it.
     */
    final WidgetViewFragment fragment;

    WidgetEventListener(WidgetViewFragment widgetViewFragment) {
        fragment = widgetViewFragment;
    }

    @Override
    public final void onEvent(WidgetEvent widgetEvent) {
        switch (widgetEvent.getType()) {
            case UPDATE_FAILURE:
                fragment.runOnUiThread(new UpdateFailureRunnable(this));
                break;
            case UNMUTED:
                if (isCurrentWidgetEvent(widgetEvent)) {
                    fragment.runOnUiThread(new UnmuteRunnable(this));
                }
                break;
            case MUTED:
                if (isCurrentWidgetEvent(widgetEvent)) {
                    fragment.runOnUiThread(new MuteRunnable(this));
                }
                break;
            default:
                break;
        }
    }

    private boolean isCurrentWidgetEvent(WidgetEvent widgetEvent) {
        // False while the fragment has no widget, so mute events arriving before one is set are
        // dropped.
        return fragment.widget != null && fragment.widget.getWidgetId().equals(widgetEvent.getWidgetId());
    }
}
