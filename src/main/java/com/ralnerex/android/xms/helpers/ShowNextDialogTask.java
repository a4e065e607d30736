/*
 * Wraps DialogTask.showNextDialog as a Runnable so cancelTask can hand it to the main thread.
 */
package com.ralnerex.android.xms.helpers;

final class ShowNextDialogTask implements Runnable {
	@Override
	public final void run() {
	    DialogTask.showNextDialog();
	}
}
