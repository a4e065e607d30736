/*
 * Notified by ViewAnimator's helpers once the view has finished showing or hiding.
 */
package com.ralnerex.android.xms.helpers;

public interface ViewAnimatorListener {
	void onHidden();
	void onShown();
}
