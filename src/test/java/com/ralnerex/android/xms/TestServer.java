package com.ralnerex.android.xms;

import com.ralnerex.sdk.ConfigInfo;

import java.io.IOException;
import java.net.BindException;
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

	/** Starts the server unless it runs already; null when another sandbox of this JVM started it. */
	public static synchronized XmsServer start() throws IOException {
		if (server == null) {
			int restPort = URI.create(ConfigInfo.getProperty("ralnerex.restfulservices.url")).getPort();
			int socketPort = Integer.parseInt(ConfigInfo.getProperty("ralnerex.server.port"));
			try {
				server = XmsServer.start(restPort, socketPort);
			} catch (BindException alreadyRunning) {
				return null;
			}
		}
		return server;
	}
}
