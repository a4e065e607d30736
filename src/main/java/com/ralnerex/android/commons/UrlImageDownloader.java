/*
 * Default ImageDownloader that reads all bytes at a URL through a plain stream.
 */
package com.ralnerex.android.commons;

import com.ralnerex.util.Log2;
import com.ralnerex.util.ProgressListener;
import com.ralnerex.util.StreamUtils;

import java.io.InputStream;
import java.net.URL;

final class UrlImageDownloader  implements ImageDownloader {

    /**
     * Any failure, including a malformed URL, is logged and yields null, which ImageLoader counts
     * as a miss before trying the next downloader; onStart fires before the connection opens.
     */
    public final byte[] download(String tag, String uri, ProgressListener listener) {
        Log2.debug(ImageLoader.TAG, "Downloading picture from url: " + uri);
        InputStream in = null;
        byte[] d = null;

        try {
            if (listener != null) {
                listener.onStart(uri);
            }

            URL url = new URL(uri);
            in = url.openStream();
            d = StreamUtils.readAll(in, true);
        } catch (Exception ex) {
            Log2.error(ImageLoader.TAG, "Exception while downloading image from url: " + uri, ex);
        } finally {
            StreamUtils.closeStream(in);
        }

        return d;
    }
}
