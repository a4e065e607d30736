/*
 * Deferred part of hiding the bottom panel: unless the activity is finishing, it hides the active
 * panel, dismisses the current popup and clears the active type.
 */
package com.ralnerex.android.xms.helpers.chatbottompanel;

import android.widget.PopupWindow;

import com.ralnerex.util.Log2;

final class HidePanelRunnable implements Runnable {
	final ChatBottomPanelHelper helper;
	HidePanelRunnable(ChatBottomPanelHelper helper) {
		this.helper = helper;
	}
	@Override
	public void run() {
    	if (!this.helper.activity.isFinishing()) {
    		Log2.debug(ChatBottomPanelHelper.TAG, "performing hidePanel request...");

			// Popup and type are read when the task runs, not when it is posted, so a panel shown
			// in the meantime is the one hidden.
			final PopupWindow currentPopupWindow = this.helper.getPopupWindow();
			final ChatBottomPanelHelper.PanelType panelType = this.helper.getPanelType();

			Log2.debug(ChatBottomPanelHelper.TAG, "hidePanel() for panelType: " + panelType);
			if (panelType != null) {
				BasePanel panel = this.helper.getPanel(panelType);
				if (panel != null) {
					panel.hidePanel();
				}
			}
			ChatBottomPanelHelper.dismissPopup(currentPopupWindow);
			this.helper.setPanelType((ChatBottomPanelHelper.PanelType)null);
		} else {
			Log2.debug(ChatBottomPanelHelper.TAG, "ignoring hidePanel request...");
		}
	}
}
