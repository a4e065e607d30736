/*
 * Posted by AbstractXMSListActivity after each content change; it reports the activity's current
 * ListView as focusable through the list's focusableViewAvailable.
 */
package com.ralnerex.android.xms.ui.base;

final class ListFocusRunnable implements Runnable {


	final AbstractXMSListActivity activity;

	ListFocusRunnable(final AbstractXMSListActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.listView.focusableViewAvailable(this.activity.listView);
	}

}
