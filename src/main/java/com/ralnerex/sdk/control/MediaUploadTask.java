package com.ralnerex.sdk.control;

import com.ralnerex.sdk.ClientSession;
import com.ralnerex.sdk.ProtocolException2;
import com.ralnerex.sdk.events.MediaEvent;
import com.ralnerex.sdk.media.MediaCache;
import com.ralnerex.util.Log2;
import com.ralnerex.util.ProgressListener;

import java.io.IOException;
import java.io.InputStream;

/**
 * Runs one upload of MediaUploader and tells its listeners the outcome: UPLOAD_SUCCESSFUL with the
 * media URL, or UPLOAD_FAILED with the error. Any failure drops the saved media server URL.
 */
final class MediaUploadTask implements Runnable {
    final MediaUploader uploader;
    final String transferId;
    final MediaCache data;
    final ClientSession session;
    final ProgressListener listener;

    MediaUploadTask(MediaUploader uploader, String transferId, MediaCache data, ClientSession session, ProgressListener listener) {
        this.uploader = uploader;
        this.transferId = transferId;
        this.data = data;
        this.session = session;
        this.listener = listener;
    }

    @Override
    public final void run() {
        try {
            String url = uploader.uploadData(transferId, data, session, listener);
            if (listener != null) {
                listener.onDone(transferId);
            }
            uploader.dispatchEvent(new MediaEvent(MediaEvent.Type.UPLOAD_SUCCESSFUL, transferId, url));
        } catch (Exception e) {
            MediaUploader.clearServerUrl();
            Log2.error("MediaControl", "Error uploading media", e);
            if (e instanceof ProtocolException2 && uploader.getClient().getListener() != null) {
                uploader.getClient().getListener().accept((ProtocolException2) e);
            }
            uploader.dispatchEvent(new MediaEvent(MediaEvent.Type.UPLOAD_FAILED, transferId, e));
            if (listener != null) {
                listener.onError2(transferId, e);
            }
        } finally {
            // The stream this upload read from is closed whichever way it ended.
            InputStream stream = data.getDescriptor(transferId, false).getStream();
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }
    }
}
