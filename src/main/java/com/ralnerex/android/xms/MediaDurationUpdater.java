/*
 * Receives the result of a media scan and, for videos, writes the measured playback length into
 * the scanned item's media store row. It then always reports completion for the given token to the
 * optional progress listener.
 */
package com.ralnerex.android.xms;

import android.content.ContentValues;
import android.net.Uri;

import com.ralnerex.android.commons.ImageUtils;
import com.ralnerex.android.commons.media.ScanCallback;
import com.ralnerex.util.Log2;
import com.ralnerex.util.ProgressListener;

final class MediaDurationUpdater implements ScanCallback {
    final int mediaType;

    final ProgressListener listener;

    final String token;

    final XMSMediaManager manager;

    MediaDurationUpdater(final XMSMediaManager manager, final int mediaType, final ProgressListener listener, final String token) {
        this.manager = manager;
        this.mediaType = mediaType;
        this.listener = listener;
        this.token = token;
    }

    @Override
    public final void onScanned(final String path, final Uri uri) {
        try {
            // media type 3 is a video
            if (mediaType == 3) {
                final long videoDuration = ImageUtils.getVideoDuration(XmsControl.getInstance().getAppContext(), uri);
                Log2.debug("XMSMediaManager", "Duration of the new downloaded video: " + videoDuration);
                // A duration of zero or less is treated as unknown, and nothing is written.
                if (videoDuration > 0L) {
                    final ContentValues contentValues = new ContentValues();
                    contentValues.put("duration", videoDuration);
                    // The update is limited to the row whose _data column equals the scanned file
                    // path.
                    manager.app.getAppContext().getContentResolver().update(uri, contentValues, "_data = ?", new String[] { path });
                }
            }
        } finally {
            // This runs in finally, so the listener hears back even when the length lookup or the
            // update throws, or when the item is not a video.
            if (listener != null) {
                listener.onDone(token);
            }
        }
    }
}
