/*
 * Builds the standard SafeProgressDialog on the activity DialogTask has attached; showNextDialog
 * calls it only after finding that activity non-null.
 */
package com.ralnerex.android.xms.helpers;

import com.ralnerex.android.gambiarras.SafeProgressDialog;

final class DefaultDialogFactory implements DialogFactory {
	@Override
	public final SafeProgressDialog createDialog() {
		return new SafeProgressDialog(DialogTask.currentActivity);
	}
}
