/*
 * Click handler that forwards every click, whatever view was clicked, to the fragment's onRetry().
 */
package com.ralnerex.android.xms.ui.fragments;

import android.view.View;

final class AsyncFragmentClickListener implements View.OnClickListener {
    final AsyncFragment fragment;

    AsyncFragmentClickListener(AsyncFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        fragment.onRetry();
    }
}
