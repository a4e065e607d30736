/*
 * Turns the keyboard detector back on, then reopens the keyboard once if the helper's
 * keyboardShown flag is set, clearing the flag.
 */
package com.ralnerex.android.xms.helpers.chatbottompanel;

import com.ralnerex.util.Log2;

final class SyncKeyboardRunnable implements Runnable {
	final ChatBottomPanelHelper helper;
	SyncKeyboardRunnable(ChatBottomPanelHelper helper) {
		this.helper = helper;
	}
	@Override
	public void run() {
		Log2.debug(ChatBottomPanelHelper.TAG, "syncing keyboard state...");

    	this.helper.keyboardWatcher.enable(true);

    	if (this.helper.keyboardShown) {
			this.helper.toggleKeyboard2(true);
			this.helper.keyboardShown = false;
    	}
	}
}
