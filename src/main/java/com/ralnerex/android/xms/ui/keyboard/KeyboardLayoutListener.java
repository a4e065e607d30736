/*
 * Callbacks from KeyboardVisibilityDetector for keyboard show or hide changes and for keyboard
 * height changes.
 */
package com.ralnerex.android.xms.ui.keyboard;

public interface KeyboardLayoutListener {

    public void onKeyboardVisibilityChanged2(boolean keyboardShown);

    public void onKeyboardHeightChanged(int rootViewWidth, int keyboardHeight);

}
