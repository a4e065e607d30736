/*
 * Opens a raw TCP or TLS socket to a "host:port" address and exposes its streams. Connecting
 * happens entirely in the constructor; on failure the socket is closed, the error logged and the
 * exception rethrown, so an instance always holds a connected socket. disconnect drops the socket
 * reference, which is what isConnected checks.
 */
package com.ralnerex.android.net;

import com.ralnerex.http.Connection;
import com.ralnerex.util.Log2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.net.SocketFactory;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

final class SocketConnection implements Connection {

	private Socket socket;

	private InputStream inputStream;

	private OutputStream outputStream;

	SocketConnection(final String url, final boolean isSecureTransport) throws IOException {
		if (url == null || url.trim().length() == 0) {
			throw new IllegalArgumentException("The URL must be provided!");
		}

		// The default port is 443 for TLS and 110 otherwise; an explicit port replaces it.
		int port = isSecureTransport ? 443 : 110;
		final String host;
		// Splits on colons: "example.com:8443" gives host example.com and port 8443, a bare
		// "example.com" keeps the default, and anything after a second colon is ignored.
		final String[] split = url.split(":");
		host = split[0];
		if (split.length > 1) {
			port = Integer.parseInt(split[1]);
		}
		try {
			if (isSecureTransport) {
				final SocketFactory sf = SSLSocketFactory.getDefault();
				socket = sf.createSocket(host, port);
				// Getting the session performs the TLS handshake, which the host name check needs.
				final SSLSession session = ((SSLSocket) socket).getSession();
				if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session)) {
					// The exception is an IOException, so the catch below closes the socket and
					// rethrows it.
					throw new SSLPeerUnverifiedException("Host name not verified: " + host);
				}
			} else {
				socket = new Socket(host, port);
			}
			inputStream = socket.getInputStream();
			outputStream = socket.getOutputStream();
			Log2.debug(HttpTransportFactory.TAG, (isSecureTransport ? "SECURE " : "") + "Connection established with: " + host
					+ ":" + port);
		} catch (IOException e) {
			Log2.error(HttpTransportFactory.TAG, "Exception creating connection on " + host + ":" + port, e);
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e2) {
					Log2.error(HttpTransportFactory.TAG, "Exception closing not finished connection", e);
				}
			}
			socket = null;
			throw e;
		}
	}

	public final InputStream getInputStream() {
		return inputStream;
	}

	public final OutputStream getOutputStream() {
		return outputStream;
	}

	public final void disconnect() throws IOException {
		final Socket socketToClose = socket;
		if (socketToClose != null) {
			// The reference is cleared before closing, so isConnected is false and a repeat call
			// does nothing even if close throws.
			socket = null;
			socketToClose.close();
		}
	}

	public final boolean isConnected() {
		return socket != null;
	}
}
