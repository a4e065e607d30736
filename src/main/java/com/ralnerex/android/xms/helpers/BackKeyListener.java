/*
 * Handles the back key on DialogTask's shared progress dialog.
 */
package com.ralnerex.android.xms.helpers;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class BackKeyListener implements DialogInterface.OnKeyListener {
	@Override
	public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		boolean consumed = false;
		// Every back key-down is consumed even when nothing is cancelled, so back never closes the
		// dialog itself; only a cancellable task at the queue head is cancelled. Key-up returns
		// false.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
			if (!DialogTask.queue.isEmpty()) {
				DialogTask<?, ?, ?> dt = DialogTask.queue.peek();
				if (dt != null && dt.cancellable) {
					dt.cancelTask();
					DialogTask.queue.remove(dt);
				}
			}
			consumed = true;
		}
		return consumed;
	}
}
