package com.ralnerex.android.xms.helpers;

public enum GroupContactSessionHelper$State {
	/**
	 * IDLE is seen only until the first capabilities check starts.
	 */
	IDLE, // initial state
	CAPABILITIES_CHECK_IN_PROGRESS,
	CAPABILITIES_CHECK_DONE;
}
