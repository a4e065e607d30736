package com.ralnerex.android.xms;

import com.ralnerex.android.xms.ui.HomeActivity;

final class HomeRefreshRunnable implements Runnable {
    final StartUpTask startUpTask;
    final HomeActivity activity;

	HomeRefreshRunnable(StartUpTask startUpTask, HomeActivity activity) {
		this.startUpTask = startUpTask;
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Skipped when the activity is finishing, so no error appears on a closing screen.
		if (!this.activity.isFinishing()) {
			this.activity.showConnectionError();
		}
	}
}
