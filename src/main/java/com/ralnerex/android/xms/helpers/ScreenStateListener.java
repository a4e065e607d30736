/*
 * Receives the screen state that ScreenStateMonitor derives from system broadcasts.
 */
package com.ralnerex.android.xms.helpers;

public interface ScreenStateListener {
	void onScreenStateChanged(boolean screenOn);
}
