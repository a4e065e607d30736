/*
 * Adds HTTP request setup and response reading to Connection: request method, request properties,
 * caching, header fields, status code and message. ConnectionFactory.open and openWithLength
 * return this type, openWithLength after setting the chunk length where possible.
 */
package com.ralnerex.http;

import java.io.IOException;
import java.net.ProtocolException;

/**
 * A wrapper interface around different implementations of HttpConnection.
 */
public interface HttpConnection extends Connection {

	void setRequestMethod(String method) throws ProtocolException;
	
	void setRequestProperty(String name, String value);

	void setUseCaches(boolean flag);

	String getHeaderFieldKey(int n) throws IOException;

	String getHeaderField(String key);

	String getRequestProperty(String name) throws IOException;
	
	int getResponseCode() throws IOException;
	
	String getResponseMessage() throws IOException;

	int getContentLength2();
	
}
