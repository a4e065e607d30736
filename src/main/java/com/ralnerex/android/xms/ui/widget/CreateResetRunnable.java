/*
 * Posted when a widget creation request starts; it disables the web client and shows the loading
 * state while the request is pending.
 */
package com.ralnerex.android.xms.ui.widget;

final class CreateResetRunnable implements Runnable {
    final WidgetCreateFragment fragment;

    CreateResetRunnable(WidgetCreateFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        fragment.enableWebClient(false);
        fragment.showLoading();
    }
}
