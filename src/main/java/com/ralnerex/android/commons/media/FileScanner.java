/*
 * Asks the system media scanner to index one file and reports the result to a ScanCallback. scan()
 * connects, and the connected callback starts scanning the stored path and MIME type. On
 * completion the listener is notified, the connection is closed and dropped, so each instance
 * scans once and later scan() calls do nothing.
 */
package com.ralnerex.android.commons.media;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.ralnerex.util.Log2;

/**
 * Takes advantage on Android's MediaScanner to scan a new File.
 */
public class FileScanner implements MediaScannerConnection.MediaScannerConnectionClient {

	private static final String TAG = FileScanner.class.getSimpleName();
	private final String mimeType;
	private final ScanCallback listener;
	private final String path;
	private MediaScannerConnection connection;

	public FileScanner(final Context context, final String path, final String mimeType, final ScanCallback listener) {
		super();
		this.path = path;
		this.mimeType = mimeType;
		this.listener = listener;
		connection = new MediaScannerConnection(context, this);
	}

	public final void scan() {
		if (connection != null) {
			connection.connect();
		}
	}

	@Override
	public void onMediaScannerConnected() {
		// Skips the scan if completion has already dropped the connection.
		if (connection != null) {
			connection.scanFile(path, mimeType);
		}
	}

	@Override
	public void onScanCompleted(final String path, final Uri uri) {
		Log2.debug(TAG, "onScanCompleted!!! path: " + path + ", uri: " + uri);

		if (listener != null) {
			listener.onScanned(path, uri);
		}

		if (connection != null) {
			connection.disconnect();
		}

		connection = null;
	}

}
