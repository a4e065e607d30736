/*
 * Runnable that hides the bottom panel and the soft keyboard through the panel's helper.
 */
package com.ralnerex.android.xms.helpers.chatbottompanel;

final class AttachmentHideRunnable implements Runnable {
	final AttachmentPanel panel;
	AttachmentHideRunnable(AttachmentPanel panel) {
		this.panel = panel;
	}
	@Override
	public void run() {
		this.panel.getHelper().hideAll();
	}
}
