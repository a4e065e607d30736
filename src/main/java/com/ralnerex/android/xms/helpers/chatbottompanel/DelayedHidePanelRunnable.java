/*
 * Deferred cleanup after switching panels: hides the previously active panel and dismisses the
 * popup it was shown in. Both are captured when the task is scheduled, so the newly shown panel
 * and its popup are not touched; a null type only dismisses the popup.
 */
package com.ralnerex.android.xms.helpers.chatbottompanel;

import android.widget.PopupWindow;

import com.ralnerex.util.Log2;

final class DelayedHidePanelRunnable implements Runnable {
	final ChatBottomPanelHelper helper;
	final PopupWindow popupWindow;
	final ChatBottomPanelHelper.PanelType panelType;
	DelayedHidePanelRunnable(ChatBottomPanelHelper helper, PopupWindow popupWindow, ChatBottomPanelHelper.PanelType panelType) {
		this.helper = helper;
		this.popupWindow = popupWindow;
		this.panelType = panelType;
	}
	@Override
	public void run() {
		Log2.debug(ChatBottomPanelHelper.TAG, "hidePanel() for panelType: " + this.panelType);
		if (this.panelType != null) {
			final BasePanel basePanel = this.helper.getPanel(this.panelType);
			if (basePanel != null) {
				basePanel.hidePanel();
			}
		}
		ChatBottomPanelHelper.dismissPopup(this.popupWindow);
	}
}
