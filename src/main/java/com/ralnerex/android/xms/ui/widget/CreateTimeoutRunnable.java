/*
 * Timeout posted 20 seconds after a widget creation request. It shows the error only if the
 * fragment's widgetId still equals the id of that request, so a request replaced by a retry under
 * a fresh id times out silently.
 */
package com.ralnerex.android.xms.ui.widget;

final class CreateTimeoutRunnable implements Runnable {
    final String expectedWidgetId;
    final WidgetCreateFragment fragment;

    CreateTimeoutRunnable(WidgetCreateFragment fragment, String widgetId) {
        this.fragment = fragment;
        expectedWidgetId = widgetId;
    }

    @Override
    public final void run() {
        if (expectedWidgetId.equals(fragment.widgetId)) {
            fragment.enableWebClient(true);
            fragment.showError(null);
        }
    }
}
