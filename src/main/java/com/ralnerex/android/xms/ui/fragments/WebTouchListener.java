/*
 * Touch listener that gives the touched view focus on press and release if it lacks it; returning
 * false leaves the event unconsumed, so the view still handles the touch itself.
 */
package com.ralnerex.android.xms.ui.fragments;

import android.view.MotionEvent;
import android.view.View;

final class WebTouchListener implements View.OnTouchListener {
    final WebFragment fragment;

    WebTouchListener(WebFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
                if (!v.hasFocus()) {
                    v.requestFocus();
                }
                break;
            default:
                break;
        }
        return false;
    }
}
