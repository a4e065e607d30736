/*
 * Turns the video source dialog's choice into a media source: item 0 opens the video gallery (14)
 * and item 1 starts video capture (13); other indexes are ignored.
 */
package com.ralnerex.android.xms.helpers;

import android.content.DialogInterface;

final class VideoSourceListener implements android.content.DialogInterface.OnClickListener {

    public final void onClick(DialogInterface dialog, int which) {
    	if (which == 0) {
    		owner.startMediaSource(14);
    	} else if (which == 1) {
    		owner.startMediaSource(13);
    	}
    }

    final MediaPickerHelper owner;

    VideoSourceListener(MediaPickerHelper mediaPickerHelper) {
        owner = mediaPickerHelper;
    }
}
