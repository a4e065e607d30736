package com.ralnerex.android.xms;

import com.ralnerex.sdk.ConfigInfo;

import java.net.URI;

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
		}
		return server;
	}
}
