/*
 * Click handler that calls the static AsyncListFragment.reset() on any click; the clicked view is
 * not examined.
 */
package com.ralnerex.android.xms.ui.fragments;

import android.view.View;

final class AsyncListClickListener implements View.OnClickListener {
    final AsyncListFragment fragment;

    AsyncListClickListener(AsyncListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        AsyncListFragment.reset();
    }
}
