/*
 * On each global layout pass, measures how much of the root view lies below the window's visible
 * frame. It turns that gap into a shown or hidden state and a keyboard height, and calls the
 * listener only when one of them changes. Nothing is measured until enable(true) is called. A gap
 * measured while the keyboard is hidden is remembered and subtracted from later heights, so the
 * reported height leaves out space that was already covered before the keyboard appeared.
 */
package com.ralnerex.android.xms.ui.keyboard;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import com.ralnerex.util.Log2;

/**
 * Class to detect keyboard visibility and height changes
 */
public class KeyboardVisibilityDetector implements ViewTreeObserver.OnGlobalLayoutListener {
    private static final String TAG = KeyboardVisibilityDetector.class.getSimpleName();
    private final View view;
    private final KeyboardLayoutListener listener;
    private volatile int keyboardHeight;
    private volatile int keyboardInitialDelta;
    private volatile boolean keyboardShown;
    private volatile boolean enabled;

    public KeyboardVisibilityDetector(View view, KeyboardLayoutListener listener) {
        this.view = view;
        this.listener = listener;
        // Starts at -1 so the first shown layout always differs from it and reports a height.
        keyboardHeight = -1;
        keyboardInitialDelta = 0;
    }

    public boolean isKeyboardShown() {
        return keyboardShown;
    }

    public void enable(boolean enable) {
        enabled = enable;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getKeyboardHeight() {
        return keyboardHeight;
    }

    public int getKeyboardInitialDelta() {
        return keyboardInitialDelta;
    }

    /**
     * The keyboard counts as shown when the visible frame is at least a
     * quarter of the root view height shorter than the root view.
     */
    @Override
    public void onGlobalLayout() {
        if (!enabled) {
            Log2.debug(TAG, "skipping layout change detection...detector NOT ENABLED yet");
        } else {
            int rootViewWidth = this.view.getRootView().getWidth();
            int rootViewHeight = this.view.getRootView().getHeight();
            int mainViewHeight = this.view.getHeight();

            final Rect r = new Rect();
            this.view.getWindowVisibleDisplayFrame(r);
            // Height of the root view below the visible frame's bottom edge; 0 when the frame
            // reaches the bottom of the root view.
            int heightDelta = rootViewHeight - r.bottom;

            double triggerDelta = rootViewHeight * 0.25;
            boolean currentShownState = heightDelta >= triggerDelta;

            Log2.debug(TAG, "rootViewWidth: " + rootViewWidth);
            Log2.debug(TAG, "rootViewHeight: " + rootViewHeight);
            Log2.debug(TAG, "mainHeight: " + mainViewHeight);
            Log2.debug(TAG, "heightDelta: " + heightDelta);
            Log2.debug(TAG, "triggerDelta: " + triggerDelta);
            Log2.debug(TAG, "keyboardInitialDelta: " + keyboardInitialDelta);

            // check visibility state
            if (keyboardShown != currentShownState) {
                keyboardShown = currentShownState;
                listener.onKeyboardVisibilityChanged2(keyboardShown);
            }

            // check height state
            if (currentShownState) {
                // Example: root height 1920 and frame bottom 1080 give a delta of 840, above the
                // 480 trigger; with an initial delta of 48 the reported height is 792.
                final int currentKeyboardHeight = heightDelta - this.keyboardInitialDelta;
                if (keyboardHeight != currentKeyboardHeight) {
                    keyboardHeight = currentKeyboardHeight;
                    listener.onKeyboardHeightChanged(rootViewWidth, keyboardHeight);
                }
            } else {
                // Only a positive gap seen while hidden replaces the initial delta; a zero gap
                // keeps the old value.
                if (heightDelta > 0) {
                    this.keyboardInitialDelta = heightDelta;
                }
            }

            Log2.debug(TAG, "keyboard showing: " + keyboardShown);
            Log2.debug(TAG, "keyboard height: " + keyboardHeight);
        }
    }
}
