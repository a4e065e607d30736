package com.ralnerex.android.xms;

import com.ralnerex.sdk.ConfigInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;

import server.XmsServer;

/**
 * The stand-in chat server for the start and the tests: started once, in-process, on 127.0.0.1 at
 * the ports that the settings (config-info.properties) point the app at.
 */
public final class TestServer {
	private static XmsServer server;

	private TestServer() {
	}

	/**
	 * Starts the server unless this sandbox's one runs already. Robolectric gives test classes of
	 * other configurations their own class loader, hence their own server: the one running on the
	 * ports (kept for the whole JVM in the system properties) is stopped first.
	 */
	public static synchronized XmsServer start() throws Exception {
		Object running = System.getProperties().get("xms.test.server");
		if (server == null || running != server) {
			if (running != null) {
				running.getClass().getMethod("stop").invoke(running);
			}
			int restPort = URI.create(ConfigInfo.getProperty("ralnerex.restfulservices.url")).getPort();
			int socketPort = Integer.parseInt(ConfigInfo.getProperty("ralnerex.server.port"));
			XmsServer started = null;
			for (int tries = 0; started == null; tries++) {
				try {
					started = XmsServer.start(restPort, socketPort);
				} catch (java.net.BindException stillClosing) {
					if (tries == 50) {
						throw stillClosing;
					}
					Thread.sleep(100);
				}
			}
			server = started;
			System.getProperties().put("xms.test.server", server);
			routeFacebookGraph(restPort);
		}
		return server;
	}

	/**
	 * The Facebook SDK calls the Graph API at its fixed https address; here that address leads to
	 * the stand-in server's Graph side (/graph/...) over plain http. This machine has no other
	 * https to reach. Set once for the JVM.
	 */
	private static void routeFacebookGraph(int restPort) {
		if (System.getProperties().put("xms.test.graph", "routed") == null) {
			URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
				@Override
				protected URLConnection openConnection(URL url) throws IOException {
					if (!url.getHost().startsWith("graph.")) {
						throw new UnknownHostException(url.getHost());
					}
					return new AndroidLikeConnection(
							(HttpURLConnection) new URL("http", "127.0.0.1", restPort, "/graph" + url.getFile()).openConnection());
				}
			});
		}
	}

	/**
	 * Android's HttpURLConnection sends a GET as a GET when chunked streaming was asked for, as the
	 * Facebook SDK asks for every request; the JDK's would write a body, so it is applied to uploads
	 * only.
	 */
	private static final class AndroidLikeConnection extends HttpURLConnection {
		private final HttpURLConnection real;
		private boolean chunked;

		AndroidLikeConnection(HttpURLConnection real) {
			super(real.getURL());
			this.real = real;
		}

		@Override
		public void setChunkedStreamingMode(int chunkLength) {
			chunked = true;
		}

		@Override
		public OutputStream getOutputStream() throws IOException {
			if (chunked) {
				real.setChunkedStreamingMode(0);
			}
			return real.getOutputStream();
		}

		@Override
		public void setRequestMethod(String method) throws ProtocolException {
			real.setRequestMethod(method);
		}

		@Override
		public String getRequestMethod() {
			return real.getRequestMethod();
		}

		@Override
		public void setRequestProperty(String key, String value) {
			real.setRequestProperty(key, value);
		}

		@Override
		public String getRequestProperty(String key) {
			return real.getRequestProperty(key);
		}

		@Override
		public void setDoOutput(boolean doOutput) {
			real.setDoOutput(doOutput);
		}

		@Override
		public void setConnectTimeout(int timeout) {
			real.setConnectTimeout(timeout);
		}

		@Override
		public void setReadTimeout(int timeout) {
			real.setReadTimeout(timeout);
		}

		@Override
		public void connect() throws IOException {
			real.connect();
		}

		@Override
		public int getResponseCode() throws IOException {
			return real.getResponseCode();
		}

		@Override
		public InputStream getInputStream() throws IOException {
			return real.getInputStream();
		}

		@Override
		public InputStream getErrorStream() {
			return real.getErrorStream();
		}

		@Override
		public String getHeaderField(String name) {
			return real.getHeaderField(name);
		}

		@Override
		public Map<String, List<String>> getHeaderFields() {
			return real.getHeaderFields();
		}

		@Override
		public void disconnect() {
			real.disconnect();
		}

		@Override
		public boolean usingProxy() {
			return false;
		}
	}
}
