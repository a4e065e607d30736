package com.ralnerex.http;

import java.io.IOException;

/**
 * This factory class should be used for creating HttpConnection objects.
 */
public abstract class ConnectionFactory {

	/**
	 * Only subclasses create instances. Each subclass decides how open, openCached and openDefault
	 * connect.
	 */
	protected ConnectionFactory() {
	}

	/**
	 * Opens new HTTP connection object for given URL.
	 * @param url URL
	 * @return {@link com.ralnerex.http.HttpConnection} object
	 * @throws IOException if connection fails
	 */
	public abstract HttpConnection open(String url) throws IOException;
	
	/**
	 * Opens new HTTP connection object for given URL.
	 * @param url URL
	 * @param length chunk length, applied if the connection supports it
	 * @return {@link com.ralnerex.http.HttpConnection} object
	 * @throws IOException if connection fails
	 */
	public HttpConnection openWithLength(String url, int length) throws IOException {
		HttpConnection connection = open(url);
		
		// The chunk length is applied only when the connection implements ChunkLengthSettable.
		// Otherwise length is ignored and the connection is returned unchanged.
		if (connection instanceof ChunkLengthSettable) {
			ChunkLengthSettable chunkLengthSettable = (ChunkLengthSettable) connection;
			chunkLengthSettable.setChunkLength(length);
		}
		
		return connection;
	}
	
	public abstract Connection openCached(String url, boolean streaming) throws IOException;

	public abstract Connection openDefault() throws IOException;
	
}
