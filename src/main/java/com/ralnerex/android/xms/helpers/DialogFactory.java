/*
 * Creates the progress dialog that DialogTask shows while its tasks run.
 */
package com.ralnerex.android.xms.helpers;

import com.ralnerex.android.gambiarras.SafeProgressDialog;

interface DialogFactory {
	SafeProgressDialog createDialog();
}
