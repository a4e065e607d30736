/*
 * Sets the panel container in the layout to match the current state: gone while the keyboard is
 * up, visible for the attachment panel, and otherwise invisible so it keeps its space without
 * showing.
 */
package com.ralnerex.android.xms.helpers.chatbottompanel;

import android.view.View;

final class UpdateBarVisibilityRunnable implements Runnable {
	final ChatBottomPanelHelper helper;
	UpdateBarVisibilityRunnable(ChatBottomPanelHelper helper) {
		this.helper = helper;
	}
	@Override
	public void run() {
		final View panelContainer = this.helper.getPanelContainer();
		if (this.helper.keyboardWatcher.isKeyboardShown()) {
			panelContainer.setVisibility(View.GONE);
		} else {
			if (this.helper.getPanelType() == ChatBottomPanelHelper.PanelType.ATTACHMENT) {
				panelContainer.setVisibility(View.VISIBLE);
			} else {
				// Hide visibility for invisible panels
				panelContainer.setVisibility(View.INVISIBLE);
			}
		}
	}
}
