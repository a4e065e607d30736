package com.ralnerex.android.xms.ui;

public interface AnimatedViewListener {
	/**
	 * Called when the hide animation finishes.
	 */
	public void animatedViewClosed();
	/**
	 * Called only when an animated show finishes, after the auto-hide timer is set up.
	 */
	public void animatedViewOpened();
}
