/*
 * Handles widget creation events for WidgetCreateFragment. On a CREATION_FAILURE whose data is a
 * ProtocolException2 with error id 361, it draws a new request id and at once resends the stored
 * title and description. Any other failure posts CreateRetryRunnable to the UI thread to show the
 * error, and other event types are ignored.
 */
package com.ralnerex.android.xms.ui.widget;

import com.ralnerex.sdk.ProtocolException2;
import com.ralnerex.sdk.control.WidgetEventListener;
import com.ralnerex.sdk.events.Event;
import com.ralnerex.sdk.events.WidgetEvent;

final class WidgetCreateListener implements WidgetEventListener {
    final WidgetCreateFragment createFragment;

    WidgetCreateListener(WidgetCreateFragment createFragment) {
        this.createFragment = createFragment;
    }

    @Override
    public final void onEvent(WidgetEvent widgetEvent) {
        switch (widgetEvent.getType()) {
        case CREATION_FAILURE:
            if ((Exception) widgetEvent.getData() instanceof ProtocolException2
                    && ((ProtocolException2) widgetEvent.getData()).getErrorId() == 361) {
                createFragment.widgetId = WidgetCreateFragment.newRequestId();
                createFragment.createWidget(createFragment.title, createFragment.description);
            } else {
                createFragment.runOnUiThread(new CreateRetryRunnable(this));
            }

            break;
        }
    }
}
