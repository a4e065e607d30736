/*
 * Routes a choice dialog to MediaPickerHelper: item 0 starts media source 12, item 1 starts 14,
 * any other index starts nothing, and the dialog is dismissed in every case.
 */
package com.ralnerex.android.xms.helpers;

import android.content.DialogInterface;

final class DialogChoiceListener implements DialogInterface.OnClickListener {
	final MediaPickerHelper mediaPickerHelper;

	DialogChoiceListener(MediaPickerHelper mediaPickerHelper) {
		this.mediaPickerHelper = mediaPickerHelper;
	}
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case 0:
			mediaPickerHelper.startMediaSource(12);
			break;
		case 1:
			mediaPickerHelper.startMediaSource(14);
			break;
		default:
			break;
		}
		dialog.dismiss();
	}
}
