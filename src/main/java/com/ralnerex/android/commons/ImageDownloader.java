package com.ralnerex.android.commons;

import com.ralnerex.util.ProgressListener;

import java.io.IOException;

/**
 * One source of image bytes for the {@link ImageLoader}. A null or empty result lets the loader
 * try its next downloader.
 */
public interface ImageDownloader {

    byte[] download(String tag, String uri, ProgressListener listener) throws IOException;
}
