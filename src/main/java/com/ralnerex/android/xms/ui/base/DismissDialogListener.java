/*
 * OK-button handler for the connection-issues dialog; it just dismisses the dialog that was
 * clicked.
 */
package com.ralnerex.android.xms.ui.base;

import android.content.DialogInterface;

final class DismissDialogListener implements android.content.DialogInterface.OnClickListener {

	final AbstractXMSActivity activity;

	DismissDialogListener(final AbstractXMSActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		dialog.dismiss();
	}
	
}
