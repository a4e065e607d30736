/*
 * Fetches the whole body of a URL as bytes over a connection from HttpTransportFactory, asking
 * intermediaries not to serve cached copies. Redirects are followed by recursing with the new
 * address, and every status other than 200 or a redirect ends in HttpStatusException.
 */
package com.ralnerex.android.commons.beta;

import android.content.Context;

import com.ralnerex.android.net.HttpTransportFactory;
import com.ralnerex.http.ConnectionFactory;
import com.ralnerex.http.HttpConnection;
import com.ralnerex.http.HttpStatusException;
import com.ralnerex.util.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public final class UrlDownloader {
	public final byte[] download(final Context context, final String url) throws IOException {
		return downloadWithConnection(new HttpTransportFactory(context), url);
	}

	private byte[] downloadWithConnection(final ConnectionFactory connectionFactory, final String url)
			throws IOException {
		HttpConnection con = null;
		InputStream in = null;
		byte[] bytes = null;

		try {
			con = connectionFactory.open(url);
			con.setRequestMethod("GET");
			con.setRequestProperty("Pragma", "no-cache"); //$NON-NLS-1$//$NON-NLS-2$
			con.setRequestProperty("Cache-Control", "no-cache, no-transform"); //$NON-NLS-1$//$NON-NLS-2$
			// Status 200 reads the body; 301, 302 and 303 follow the redirect; any other status
			// throws with the server's code and message.
			final int code = con.getResponseCode();
			final String message = con.getResponseMessage();

			switch (code) {
			case HttpURLConnection.HTTP_OK:
				in = con.getInputStream();
				bytes = StreamUtils.readAll(in, true);
				break;
			case HttpURLConnection.HTTP_MOVED_PERM:
			case HttpURLConnection.HTTP_MOVED_TEMP:
			case HttpURLConnection.HTTP_SEE_OTHER:
				final String newUrl = con.getRequestProperty("location"); //$NON-NLS-1$
				con.disconnect();

				// since URLs could get redirected to themselves,
				// do a simple recursion check:
				if (!url.equals(newUrl)) {
					bytes = downloadWithConnection(connectionFactory, newUrl);
				} else {
					throw new HttpStatusException(code, message);
				}
				break;
			default:
				throw new HttpStatusException(code, message);
			}
		} finally {
			// Runs on success and on every throw, so the stream and connection are released even
			// when a status exception or a nested download fails. A disconnect error is swallowed
			// so it cannot hide the real outcome.
			StreamUtils.closeStream(in);
			if (con != null) {
				try {
					con.disconnect(); // we do not need the connection
				} catch (IOException e) {
					// Ignore
				}
			}
		}
		return bytes;
	}
}
