/*
 * Wraps one Activity reference; outside this package, instances come from
 * DialogTask.createActivityHolder because the constructor is package-private.
 */
package com.ralnerex.android.xms.helpers;

import android.app.Activity;

public final class ActivityHolder {
	Activity activity;

	ActivityHolder(Activity activity) {
		this.activity = activity;
	}

	public final Activity getActivity() {
		return activity;
	}
}
