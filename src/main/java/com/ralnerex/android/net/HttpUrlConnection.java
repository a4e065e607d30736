/*
 * Wraps a platform HttpURLConnection and adds optional buffering and timeouts chosen by a mode
 * number. The constructor opens the connection and applies the mode through setChunkLength.
 * Streams are created lazily on first request and wrapped in buffered streams when the mode is -1,
 * 1 or 2. Most other methods pass straight through to the platform connection.
 */
package com.ralnerex.android.net;

import com.ralnerex.http.ChunkLengthSettable;
import com.ralnerex.http.HttpConnection;
import com.ralnerex.util.Log2;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

final class HttpUrlConnection implements HttpConnection, ChunkLengthSettable {

	private HttpURLConnection connection;

	private InputStream inputStream;

	private OutputStream outputStream;

	private URL url;

	/**
	 * Modes -1, 1 and 2 are buffered with 60 s timeouts, 0 is unbuffered with 15 s timeouts, and
	 * any other value leaves the platform defaults unbuffered.
	 */
	private int bufferMode;

	HttpUrlConnection(final String url, final int ioBufferSize) throws IOException {
		try {
			this.url = new URL(url);
			connection = (HttpURLConnection) this.url.openConnection();
			// Asks for an uncompressed body, so the stream and the reported content length refer
			// to the same bytes.
			connection.setRequestProperty("Accept-Encoding", "identity");
			connection.setDoInput(true);
			setChunkLength(ioBufferSize);
		} catch (final IOException e) {
			Log2.error(HttpTransportFactory.TAG, "Exception creating HTTP connection", e);
			// Releases a connection that was opened before a later step failed; the exception is
			// then rethrown.
			if (connection != null)
				connection.disconnect();
			throw e;
		}
	}

	public final InputStream getInputStream() throws IOException {
		if (inputStream == null) {
			inputStream = connection.getInputStream();
			if (isBuffered() && !(inputStream instanceof BufferedInputStream)) {
				inputStream = new BufferedInputStream(inputStream);
			}
		}
		return inputStream;
	}

	public final OutputStream getOutputStream() throws IOException {
		if (outputStream == null) {
			// Enabling output must happen before the stream is fetched, because the platform
			// connection no longer accepts setup once connected.
			connection.setDoOutput(true);
			if (isBuffered()) {
				// Chunk size 0 lets the platform pick its default chunk size. Only a request with a
				// body streams: a Java HttpURLConnection turns a streaming GET into a POST.
				connection.setChunkedStreamingMode(0);
			}
			outputStream = connection.getOutputStream();
			if (isBuffered() && !(outputStream instanceof BufferedOutputStream)) {
				outputStream = new BufferedOutputStream(outputStream);
			}
		}
		return outputStream;
	}

	/**
	 * Closes the connection, flushing any pending output first.
	 */
	public final void disconnect() throws IOException {
		final HttpURLConnection conn = connection;
		if (connection != null) {
			// The fields are cleared before the flush, so isConnected is false and a second call
			// does nothing even if the flush throws; the finally block still closes the
			// connection.
			url = null;
			connection = null;
			try {
				if (outputStream != null)
					outputStream.flush();
			} finally {
				conn.disconnect();
			}
		}
	}

	public final boolean isConnected() {
		return connection != null;
	}

	public final void setChunkLength(final int chunkLength) {
		bufferMode = chunkLength;
		switch (chunkLength) {
		case -1:
		case 1:
		case 2:
			// chunked encoding, so we set the streaming mode, buffer if needed
			connection.setConnectTimeout(60000);
			connection.setReadTimeout(60000);
			// Streams fetched before the mode changed are wrapped here as well, so a later switch
			// to a buffered mode takes effect.
			if (inputStream != null && !(inputStream instanceof BufferedInputStream)) {
				inputStream = new BufferedInputStream(inputStream);
			}
			if (outputStream != null && !(outputStream instanceof BufferedOutputStream)) {
				outputStream = new BufferedOutputStream(outputStream);
			}
			break;
		case 0:
			// no streaming mode: change timeout to a shorter value
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			break;
		}
	}

	private boolean isBuffered() {
		return (bufferMode == -1 || bufferMode == 1 || bufferMode == 2);
	}

	public final void setRequestMethod(final String method) throws ProtocolException {
		connection.setRequestMethod(method);
	}

	public final String getHeaderField(final String key) {
		// Reads a request header, while getRequestProperty below reads a response header, matching
		// HttpClientConnection.
		return connection.getRequestProperty(key);
	}

	public final void setUseCaches(final boolean b) {
		// HACK: actually it's the follow redirects that we want to change :)
		connection.setInstanceFollowRedirects(b);
	}

	public final void setRequestProperty(final String key, final String value) {
		connection.setRequestProperty(key, value);
	}

	public final int getResponseCode() throws IOException {
		return connection.getResponseCode();
	}

	public final String getResponseMessage() throws IOException {
		return connection.getResponseMessage();
	}

	public final String getRequestProperty(final String key) {
		return connection.getHeaderField(key);
	}

	public final String getHeaderFieldKey(final int n) {
		return connection.getHeaderFieldKey(n);
	}

	public final int getContentLength2() {
		// getContentLength will return -1 if the response is chunked
		return connection.getContentLength();
	}
}
