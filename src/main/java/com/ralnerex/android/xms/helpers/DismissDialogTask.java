/*
 * Dismisses and forgets the shared dialog unless showing has been set again; a failing dismiss is
 * ignored and the reference is still cleared.
 */
package com.ralnerex.android.xms.helpers;

final class DismissDialogTask implements Runnable {
	@Override
	public final void run() {
		if ((DialogTask.dialog != null) && (!DialogTask.showing)) {
			try {
				DialogTask.dialog.dismiss();
			} catch (Exception e) {
			}
			DialogTask.dialog = null;
		}
	}
}
