/*
 * Hands the fragment's participants JSON to the page in its web view by loading a javascript: URL
 * that calls a setter with it.
 */
package com.ralnerex.android.xms.ui.widget;

final class GroupUserDataRunnable implements Runnable {
    private final WidgetFragment fragment;

    GroupUserDataRunnable(WidgetFragment widgetFragment) {
        fragment = widgetFragment;
    }

    @Override
    public final void run() {
        fragment.webView.loadUrl("javascript:XMS.internal.setGroupUserData(" + fragment.participantsJson + ")");
    }
}
