/*
 * Click handler for the view wired up in AbstractXMSActivity.onCreate; it requests the managed
 * dialog SHOW_DIALOG_CONNECTION_ISSUES, which onCreateDialog builds.
 */
package com.ralnerex.android.xms.ui.base;

import android.view.View;

final class ShowDialogClickListener implements View.OnClickListener {

	final AbstractXMSActivity activity;

	ShowDialogClickListener(final AbstractXMSActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void onClick(final View v) {
		this.activity.showDialog(AbstractXMSActivity.SHOW_DIALOG_CONNECTION_ISSUES);
	}

}
