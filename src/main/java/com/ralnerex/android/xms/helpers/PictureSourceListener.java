/*
 * Turns the picture source dialog's choice into a media source: item 0 opens the image gallery
 * (12) and item 1 the camera (11); other indexes are ignored.
 */
package com.ralnerex.android.xms.helpers;

import android.content.DialogInterface;

final class PictureSourceListener implements android.content.DialogInterface.OnClickListener {

    public final void onClick(DialogInterface dialog, int which) {
    	if (which == 0) {
    		owner.startMediaSource(12);
    	} else if (which == 1) {
    		owner.startMediaSource(11);
    	}
    }

    final MediaPickerHelper owner;

    PictureSourceListener(MediaPickerHelper mediaPickerHelper) {
        owner = mediaPickerHelper;
    }
}
