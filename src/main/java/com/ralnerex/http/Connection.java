/*
 * Basic connection contract: a stream in each direction, a connected check and disconnect, with
 * stream access and disconnect able to throw IOException.
 */
package com.ralnerex.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface Connection {

	InputStream getInputStream() throws IOException;
	
	OutputStream getOutputStream() throws IOException;
	
	boolean isConnected();

	void disconnect() throws IOException;

}
