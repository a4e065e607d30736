/*
 * Creates connections for the network layer: raw socket connections for openCached and HTTP
 * connections for open and openWithLength. Construction decides whether HTTP goes through one
 * shared Apache HttpClient or through the platform HttpURLConnection, and the HTC launcher check
 * can turn the client off below API level 14. The last socket connection is remembered so
 * openDefault can hand it back while it is still connected.
 */
package com.ralnerex.android.net;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import com.ralnerex.http.Connection;
import com.ralnerex.http.ConnectionFactory;
import com.ralnerex.http.HttpConnection;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class HttpTransportFactory extends ConnectionFactory {

	/**
	 * Log tag shared by the other connection classes in this package.
	 */
	static final String TAG = HttpTransportFactory.class.getSimpleName();

	/**
	 * Stays null when HttpClient is turned off, which sends every HTTP connection through
	 * HttpUrlConnection.
	 */
	private final HttpClient client;

	/**
	 * Only the most recent openCached result; each call replaces it.
	 */
	private Connection connection;

	@Deprecated
	public HttpTransportFactory() {
		// A null context skips the launcher check, so HttpClient is used.
		this(null);
	}

	public HttpTransportFactory(final Context context) {
		this(context, true);
	}

	/**
	 * Creates the factory. If a context is given and the home application is the HTC launcher, the HttpClient
	 * based connections are only used from API level 14 on.
	 *
	 * @param context the application context, may be null
	 * @param useHttpClient whether to use HttpClient based connections
	 */
	public HttpTransportFactory(final Context context, boolean useHttpClient) {
		if (context != null) {
			final PackageManager pm = context.getPackageManager();
			final Intent homeIntent = new Intent(Intent.ACTION_MAIN);
			homeIntent.addCategory(Intent.CATEGORY_HOME);
			// Asks the package manager which activities answer the home intent, which lists the
			// installed home applications.
			final List<ResolveInfo> results = pm.queryIntentActivities(homeIntent, PackageManager.MATCH_DEFAULT_ONLY);
			for (ResolveInfo result : results) {
				if (result.activityInfo != null && "com.htc.launcher.Launcher".equals(result.activityInfo.name)) {
					// the launcher is from HTC: use HttpClient only from Android 4.0 (API level 14) on
					useHttpClient = Integer.valueOf(Build.VERSION.SDK).intValue() >= 14;
					break;
				}
			}
		}

		if (useHttpClient) {
			final HttpParams httpParams = new BasicHttpParams();
			HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(httpParams, "utf-8");
			// No Expect: 100-continue header is sent, so the request body is sent without first
			// waiting for the server.
			HttpProtocolParams.setUseExpectContinue(httpParams, false);

			final SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			final SSLSocketFactory sslFactory = SSLSocketFactory.getSocketFactory();
			// Uses browser-compatible host name checks for https.
			sslFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			registry.register(new Scheme("https", sslFactory, 443));

			// The thread-safe manager lets every HttpClientConnection from this factory share this
			// single client.
			final ClientConnectionManager cm = new ThreadSafeClientConnManager(httpParams, registry);
			client = new DefaultHttpClient(cm, httpParams);
		} else {
			client = null;
		}
	}

	@Override
	public final Connection openCached(final String url, final boolean loadChanges) throws IOException {
		// The loadChanges flag is passed as the secure-transport choice, so true opens a TLS
		// socket on default port 443 and false a plain socket on 110.
		connection = new SocketConnection(url, loadChanges);
		return connection;
	}

	@Override
	public final Connection openDefault() throws IOException {
		if (connection == null || !connection.isConnected()) {
			// Also thrown once the stored connection has been disconnected.
			throw new IOException("Connection not open. createConnection(String url) must be called first.");
		}
		return connection;
	}

	@Override
	public final HttpConnection open(final String url) throws IOException {
		// Buffer mode 0, which HttpUrlConnection treats as unbuffered with short timeouts.
		return openWithLength(url, 0);
	}

	@Override
	public final HttpConnection openWithLength(final String url, final int ioBufferSize) throws IOException {
		// mode 1 always goes through HttpURLConnection
		return (client == null || ioBufferSize == 1) ? new HttpUrlConnection(url, ioBufferSize)
				: new HttpClientConnection(client, url, ioBufferSize);
	}

}
