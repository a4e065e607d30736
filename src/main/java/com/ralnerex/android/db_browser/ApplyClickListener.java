/*
 * Starts a new ApplyProfileTask for the activity on each click, so every press applies the current
 * form values again.
 */
package com.ralnerex.android.db_browser;

import android.view.View;

final class ApplyClickListener implements View.OnClickListener {
	final DatabaseProfilesActivity activity;

	ApplyClickListener(final DatabaseProfilesActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		new ApplyProfileTask(activity).execute();
	}
}
