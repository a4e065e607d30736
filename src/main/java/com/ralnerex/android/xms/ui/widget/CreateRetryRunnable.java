/*
 * Run on the UI thread after a widget creation failure that is not retried automatically, to move
 * the create fragment into its error state.
 */
package com.ralnerex.android.xms.ui.widget;

final class CreateRetryRunnable implements Runnable {
    final WidgetCreateListener listener;

    CreateRetryRunnable(WidgetCreateListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        listener.createFragment.enableWebClient(true);
        listener.createFragment.showError(null);
    }
}
